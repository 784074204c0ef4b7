// Stand-in for Paper's API, not the real server: a world that holds players and text displays.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

public class World {

    private final String name;
    private final List<Display> entities = new CopyOnWriteArrayList<>();

    World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }

    /** Text displays are the only entities of this stand-in. */
    public Display spawnEntity(Location location, EntityType type) {
        // Any type gives a text display; Bukkit spawns the type asked for.
        Display display = new TextDisplay(location.clone());
        entities.add(display);
        return display;
    }

    List<Display> getLiveEntities() {
        entities.removeIf(Display::isDead);
        return entities;
    }
}
