// Stand-in for Paper's API, not the real server: the entity types the plug-in spawns.
package org.bukkit.entity;

public enum EntityType {
    TEXT_DISPLAY
}
