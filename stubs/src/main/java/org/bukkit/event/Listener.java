// Stand-in for Paper's API, not the real server: a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
