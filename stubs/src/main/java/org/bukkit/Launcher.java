// Stand-in for the Paper server's console, not the real one: it starts the stand-in Server with the
// plug-in and reads lines that act as players and the console. See README.md for the lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Launcher {

    private final Server server;
    private boolean stopped;

    /** Loads and enables the plug-in, its data under root/plugins. */
    public Launcher(File root, PrintStream out) throws Exception {
        server = new Server(root, out);
        server.load();
        server.getScheduler().awaitTicks(1);
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(new File("."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!launcher.stopped && (line = in.readLine()) != null) launcher.execute(line);
        launcher.execute("stop");
    }

    /** Runs one line, then waits until the tasks due on the next tick have run. */
    public void execute(String line) {
        if (line.isBlank()) return;
        String[] words = line.trim().split(" +");
        int colon = line.indexOf(": ");
        try {
            if (line.startsWith("/")) {
                server.getScheduler().callSync(() -> server.dispatch(server.console, line.substring(1)));
            } else if (colon > 0 && !line.substring(0, colon).contains(" ")) {
                Player player = online(line.substring(0, colon));
                String text = line.substring(colon + 2);
                if (player == null) return;
                if (text.startsWith("/")) server.getScheduler().callSync(() -> server.dispatch(player, text.substring(1)));
                else server.chat(player, text);
            } else {
                switch (words[0]) {
                    case "join" -> server.getScheduler().callSync(() -> server.join(words[1], words.length >= 6 ? location(words, 2) : null));
                    case "quit" -> {
                        Player player = online(words[1]);
                        if (player != null) server.getScheduler().callSync(() -> server.quit(player));
                    }
                    case "move" -> {
                        Player player = online(words[1]);
                        if (player != null) player.teleport(location(words, 2));
                    }
                    case "op", "perm" -> {
                        if (!(server.getOfflinePlayer(words[1]) instanceof Player player)) server.print("No player named " + words[1]);
                        else if (words[0].equals("op")) player.setOp(true);
                        else player.addPermission(words[2]);
                    }
                    case "hold" -> {
                        Player player = online(words[1]);
                        if (player == null) return;
                        String[] parts = line.trim().split(" +", 4);
                        ItemStack stack = new ItemStack(Material.matchMaterial(parts[2]));
                        if (parts.length > 3) {
                            ItemMeta meta = stack.getItemMeta();
                            meta.setDisplayName(parts[3]);
                            stack.setItemMeta(meta);
                        }
                        player.getInventory().setItemInMainHand(stack);
                    }
                    case "tab" -> {
                        Player player = online(words[1]);
                        if (player == null) return;
                        // The buffer keeps its trailing spaces: "/w " asks for the first argument.
                        String[] parts = line.stripLeading().split(" +", 3);
                        String buffer = parts.length > 2 ? parts[2] : "";
                        server.print("[tab " + player.getName() + "] " + String.join(", ", server.tabComplete(player, buffer)));
                    }
                    case "wait" -> server.getScheduler().awaitTicks(Long.parseLong(words[1]));
                    case "entities" -> {
                        for (World world : server.worlds()) {
                            for (Display entity : world.getLiveEntities()) {
                                String text = entity instanceof TextDisplay t ? " " + server.show(t.text()) : "";
                                server.print("[entity] " + entity.getLocation() + text);
                            }
                        }
                    }
                    case "stop" -> stop();
                    default -> server.print("Unknown line: " + line);
                }
            }
        } catch (RuntimeException e) {
            server.error("Line failed: " + line, e);
        }
        server.getScheduler().awaitTicks(1);
    }

    private void stop() {
        if (stopped) return;
        stopped = true;
        server.getScheduler().callSync(server.plugin::onDisable);
        server.getScheduler().stop();
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) server.print("No player online named " + name);
        return player;
    }

    private Location location(String[] words, int from) {
        return new Location(server.world(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]), Double.parseDouble(words[from + 3]));
    }
}
