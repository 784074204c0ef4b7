// Stand-in for Paper's API, not the real server: one item of a type, with an optional meta.
package org.bukkit.inventory;

import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        // The stored meta itself, not a copy as Bukkit returns.
        return meta == null ? new ItemMeta() : meta;
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    /** The item as Adventure's show_item hover. */
    public HoverEvent<HoverEvent.ShowItem> asHoverEvent() {
        return HoverEvent.showItem(Key.key(type.name().toLowerCase(Locale.ROOT)), 1);
    }
}
