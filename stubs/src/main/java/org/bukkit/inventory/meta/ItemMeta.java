// Stand-in for Paper's API, not the real server: an item's display name.
package org.bukkit.inventory.meta;

public class ItemMeta {

    private String displayName;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
