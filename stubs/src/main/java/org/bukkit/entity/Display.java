// Stand-in for Paper's API, not the real server: an entity that only shows something where it stands.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display {

    public enum Billboard {
        CENTER
    }

    private volatile Location location;
    private volatile Billboard billboard;
    private volatile boolean dead;

    protected Display(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean teleport(Location target) {
        if (dead) return false;
        location = target.clone();
        return true;
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public void remove() {
        dead = true;
    }

    public boolean isDead() {
        return dead;
    }
}
