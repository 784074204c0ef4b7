// Stand-in for Paper's API, not the real server: an item type, known by its name.
package org.bukkit;

import java.util.Locale;

public final class Material {

    private final String name;

    private Material(String name) {
        this.name = name;
    }

    public static Material matchMaterial(String name) {
        // Never null here; Bukkit gives null for an unknown name.
        return new Material(name.toUpperCase(Locale.ROOT));
    }

    public String name() {
        return name;
    }

    public boolean isAir() {
        return name.equals("AIR") || name.equals("CAVE_AIR") || name.equals("VOID_AIR");
    }
}
