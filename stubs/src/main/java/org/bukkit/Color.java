// Stand-in for Paper's API, not the real server: a colour with alpha.
package org.bukkit;

public final class Color {

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        // Masks out-of-range parts, where Bukkit throws IllegalArgumentException.
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
    }
}
