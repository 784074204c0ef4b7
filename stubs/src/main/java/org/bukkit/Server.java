// Stand-in for the Paper server, not the real one: it loads one plug-in from plugin.yml, keeps the
// players and worlds, runs commands and fires events. Minecraft itself is not rebuilt.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {

    private final PrintStream out;
    private final File root;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    /** Every player who has joined, online or not, by lower-case name. */
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    final CommandSender console = message -> print("[console] " + show(message));
    JavaPlugin plugin;

    Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        // Each new Server replaces the one Bukkit holds without complaint, whereas
        // Bukkit.setServer refuses a second server and throws UnsupportedOperationException.
        Bukkit.server = this;
    }

    /** Reads plugin.yml from the classpath, registers its commands, creates the main class and enables it. */
    void load() throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> spec = entry.getValue() == null ? Map.of() : entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), String.valueOf(spec.getOrDefault("usage", "")));
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
            Object aliases = spec.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                commands.putIfAbsent(alias.toString().toLowerCase(Locale.ROOT), command);
            }
        }
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins"));
        scheduler.start();
        scheduler.callSync(plugin::onEnable);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Returns a long here, whereas Paper's Server.getCurrentTick returns an int.
     */
    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** A name that has joined before gives that player; any other gives its offline-mode UUID. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = players.get(name.toLowerCase(Locale.ROOT));
        if (known != null) return known;
        // No name is looked up over the network in this stub, so an unknown name always gets its
        // offline-mode UUID. Bukkit on an online-mode server may fetch the profile instead and
        // block while doing so.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return () -> id;
    }

    World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    Collection<World> worlds() {
        return worlds.values();
    }

    Player join(String name, Location at) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> {
            OfflinePlayer offline = getOfflinePlayer(name);
            return new Player(name, offline.getUniqueId(), new Location(world("world"), 0, 64, 0));
        });
        if (at != null) player.teleport(at);
        if (!player.isOnline()) {
            player.setOnline(true);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    /** Fires the chat event; when nothing cancels it, the plain message goes to everyone. */
    void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        Component message = Component.text("<" + player.getName() + "> " + text);
        for (Player online : getOnlinePlayers()) online.sendMessage(message);
    }

    /** Runs a command line typed without its slash. */
    void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        // The executor runs without any plugin.yml permission being tested first, whereas Bukkit's
        // PluginCommand.execute tests it and refuses a sender who lacks it.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completion event first; a command line that it left unhandled goes to the command's completer. */
    List<String> tabComplete(CommandSender sender, String buffer) {
        AsyncTabCompleteEvent event = new AsyncTabCompleteEvent(sender, buffer);
        pluginManager.callEvent(event);
        if (event.isHandled() || !buffer.startsWith("/")) return event.getCompletions();
        String[] words = buffer.substring(1).split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || words.length < 2) return new ArrayList<>();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A message in MiniMessage form, on one line. */
    public String show(Component message) {
        return MiniMessage.miniMessage().serialize(message).replace("\n", "<newline>");
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    public void error(String what, Throwable e) {
        synchronized (out) {
            out.println("[SEVERE] " + what + ": " + e);
            e.printStackTrace(out);
        }
    }
}
