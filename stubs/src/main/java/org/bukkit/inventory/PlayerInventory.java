// Stand-in for Paper's API, not the real server: a player's inventory, of which only the main hand is kept.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {

    private volatile ItemStack mainHand = new ItemStack(Material.matchMaterial("AIR"));

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public void setItemInMainHand(ItemStack stack) {
        mainHand = stack;
    }
}
