/*
 * Shows a player's chat message as a floating text entity 2.2 blocks above their head, with at
 * most one bubble per player, keyed by UUID in activeBubbles. spawnBubble replaces any earlier
 * bubble, spawns the entity and then starts two tasks: a per-tick tracker that moves the entity
 * with the player, and a one-shot remover that ends it after the configured duration. removeBubble
 * is the teardown path used by the quit listener, the tracker's exit branch, a new spawn and
 * shutdown. It cancels both tasks and removes the entity.
 */
package com.belredex.interactive;

import com.belredex.BelreDexPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class ChatBubbleManager {

    private final BelreDexPlugin plugin;
    /**
     * Concurrent map, so shutdown can remove entries while it iterates the key set.
     */
    private final Map<UUID, BubbleInfo> activeBubbles = new ConcurrentHashMap<>();

    public ChatBubbleManager(BelreDexPlugin plugin) {
        this.plugin = plugin;
        // The quit listener clears the bubble right away instead of waiting for the tracker's next
        // tick to notice the player is offline.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onQuit(PlayerQuitEvent ev) {
                removeBubble(ev.getPlayer().getUniqueId());
            }
        }, plugin);

        // Registers an empty listener on the first server tick
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getServer().getPluginManager().registerEvents(new Listener() {}, plugin);
        });
    }

    /**
     * Spawn a client-visible TextDisplay above player's head that follows them.
     */
    public void spawnBubble(Player player, Component message) {
        // A null player or null message is ignored and no bubble is spawned.
        if (player == null || message == null) return;
        // The id keys the map. Calling removeBubble with it before spawning ends any previous
        // bubble's entity and both of its tasks, so a player never has two bubbles.
        UUID id = player.getUniqueId();

        // remove existing bubble
        removeBubble(id);

        // spawn text display entity
        Location loc = player.getLocation().add(0, 2.2, 0);
        // The 2.2-block offset above the feet position is reused by the tracker, so the bubble
        // keeps the same height while it follows the player.
        TextDisplay display;
        try {
            // A spawn failure is logged and returns before any task is scheduled or any map entry
            // is made.
            display = (TextDisplay) player.getWorld().spawnEntity(loc, EntityType.TEXT_DISPLAY);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to spawn TextDisplay: " + e.getMessage());
            return;
        }

        // set text using Component if available
        try {
            // The component shown here is whatever the caller passes. From the proximity
            // broadcast, that is the fully formatted line: sender name, colon and message.
            display.text(message);
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {}

        // best-effort: face the viewer
        try {
            display.setBillboard(Display.Billboard.CENTER);
        } catch (Throwable ignored) {}

        // An alpha of 0 makes the background invisible whatever the RGB values are.
        try {
            // set background to fully transparent
            display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        } catch (Throwable ignored) {}

        // tracking task: every tick teleport entity to follow the player location
        BukkitRunnable tracker = new BukkitRunnable() {
            @Override
            public void run() {
                // Self-cleanup path for quits or external kills; it also drops the map entry and
                // cancels the removal task, which would otherwise drop a later bubble's entry.
                if (!player.isOnline() || display.isDead()) {
                    cancel();
                    // cleanup
                    if (!display.isDead()) {
                        try { display.remove(); } catch (Throwable ignored) {}
                    }
                    removeBubble(id);
                    return;
                }
                // The target is recomputed every tick from the current location, so the bubble
                // trails the player by at most one tick.
                Location target = player.getLocation().add(0, 2.2, 0);
                try {
                    display.teleport(target);
                } catch (Throwable ignored) {}
            }
        };
        // A delay of 0 and a period of 1 run the tracker from the next tick on. When spawnBubble
        // is called on the main thread, as the chat broadcast does, the map entry put below
        // already exists by then.
        tracker.runTaskTimer(plugin, 0L, 1L); // every tick

        // removal scheduled after configured seconds
        int seconds = plugin.getConfig().getInt("channels.proximity.bubble_duration_seconds", 4);
        BukkitRunnable remover = new BukkitRunnable() {
            @Override
            public void run() {
                // The tracker is cancelled first so it cannot teleport, or run its own cleanup on,
                // an entity that is being removed.
                tracker.cancel();
                try {
                    if (!display.isDead()) display.remove();
                } catch (Throwable ignored) {}
                activeBubbles.remove(id);
            }
        };
        remover.runTaskLater(plugin, seconds * 20L);

        activeBubbles.put(id, new BubbleInfo(display, tracker, remover));
    }

    public void removeBubble(UUID playerId) {
        if (playerId == null) return;
        // remove takes the entry atomically. If two callers race on the same id, the teardown
        // happens once and the second caller sees null and returns.
        BubbleInfo info = activeBubbles.remove(playerId);
        if (info == null) return;
        // Each teardown step is wrapped on its own, so a failure in one does not skip the others.
        try { info.tracker.cancel(); } catch (Throwable ignored) {}
        try { info.remover.cancel(); } catch (Throwable ignored) {}
        try {
            if (!info.display.isDead()) info.display.remove();
        } catch (Throwable ignored) {}
    }

    public void shutdown() {
        // Each key goes through removeBubble, and the concurrent map's iterator tolerates those
        // removals during the loop.
        for (UUID id : activeBubbles.keySet()) removeBubble(id);
    }

    /**
     * Bundles the entity with its two tasks so any teardown path can cancel both tasks and remove
     * the entity together.
     */
    private static class BubbleInfo {
        final TextDisplay display;
        final BukkitRunnable tracker;
        final BukkitRunnable remover;

        BubbleInfo(TextDisplay display, BukkitRunnable tracker, BukkitRunnable remover) {
            this.display = display;
            this.tracker = tracker;
            this.remover = remover;
        }
    }
}
