// Stand-in for Paper's API, not the real server: a display entity that shows text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {

    private volatile Component text = Component.empty();
    private volatile Color backgroundColor;

    public TextDisplay(Location location) {
        super(location);
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }
}
