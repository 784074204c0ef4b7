/*
 * Tells a joining player how much stored mail they have. After 40 ticks an async task reads the
 * list from StorageManager and, if it is not empty, sends a green count with a hint to use /mail.
 */
package com.belredex.listener;

import com.belredex.BelreDexPlugin;
import com.belredex.storage.StorageManager;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Handles player join events, specifically for notifications like mail.
 */
public class PlayerJoinListener implements Listener {

    private final BelreDexPlugin plugin;
    private final StorageManager storageManager;

    public PlayerJoinListener(BelreDexPlugin plugin, StorageManager storageManager) {
        this.plugin = plugin;
        this.storageManager = storageManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Run this task asynchronously to avoid lagging the main thread
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            // The player is captured at join and used again 40 ticks later. Nothing is sent when
            // the list is empty.
            List<String> mail = storageManager.getMail(player.getUniqueId());
            if (!mail.isEmpty()) {
                int mailCount = mail.size();
                // The noun is pluralised by count: 1 gives "1 unread message" and 3 gives "3
                // unread messages".
                Component message = Component.text("You have " + mailCount + " unread message" + (mailCount == 1 ? "" : "s") + "! Type /mail to read them.")
                        .color(NamedTextColor.GREEN);
                player.sendMessage(message);
            }
        }, 40L); // Delay by 40 ticks (2 seconds)
    }
}
