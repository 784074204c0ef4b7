/*
 * Starts the chat plugin: on enable it writes the default config if none exists, builds one
 * instance of each manager, wires a single command handler to a fixed list of command names, and
 * registers the chat and join listeners. The managers are created first because the command
 * handler and listeners receive them through their constructors. On disable it shuts down the
 * bubble manager and then closes the storage connection.
 */
package com.belredex;

import com.belredex.chat.ChannelManager;
import com.belredex.commands.CommandManager;
import com.belredex.interactive.ChatBubbleManager;
import com.belredex.listener.ChatListener;
import com.belredex.listener.PlayerJoinListener;
import com.belredex.moderation.FilterManager;
import com.belredex.storage.StorageManager;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class BelreDexPlugin extends JavaPlugin {

    /**
     * Shared MiniMessage instance, null until onEnable assigns it.
     */
    private MiniMessage miniMessage;
    private StorageManager storageManager;
    private ChannelManager channelManager;
    private FilterManager filterManager;
    private ChatBubbleManager chatBubbleManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        miniMessage = MiniMessage.miniMessage();

        getLogger().info("BelreDex v" + getDescription().getVersion() + " enabling...");

        storageManager = new StorageManager(this);
        channelManager = new ChannelManager(this);
        filterManager = new FilterManager(this);
        chatBubbleManager = new ChatBubbleManager(this);

        CommandManager cmdManager = new CommandManager(this, channelManager, storageManager, filterManager);
        String[] cmds = {
                "belredex", "s", "g", "t", "w", "r", "mail",
                "p", "pinv", "pleave", "join", "leave",
                "ignore", "unignore", "mention"
        };
        for (String cmd : cmds) {
            PluginCommand c = getCommand(cmd);
            // getCommand returns null for a name the plugin descriptor does not declare; such
            // names are skipped so the rest still get registered.
            if (c != null) {
                c.setExecutor(cmdManager);
                // The same CommandManager handles both execution and tab completion for every name
                // in the list.
                c.setTabCompleter(cmdManager);
            }
        }


        ChatListener listener = new ChatListener(this, channelManager, filterManager, storageManager, chatBubbleManager);
        Bukkit.getPluginManager().registerEvents(listener, this);

        PlayerJoinListener joinListener = new PlayerJoinListener(this, storageManager);
        Bukkit.getPluginManager().registerEvents(joinListener, this);

        getLogger().info("BelreDex enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("BelreDex disabling...");
        // These fields stay null if onEnable stopped before assigning them, so each is checked
        // before use.
        if (chatBubbleManager != null) {
            chatBubbleManager.shutdown();
        }

        if (storageManager != null) {
            storageManager.closeConnection();
        }
        getLogger().info("BelreDex disabled.");
    }

    public MiniMessage miniMessage() {
        return miniMessage;
    }
}
