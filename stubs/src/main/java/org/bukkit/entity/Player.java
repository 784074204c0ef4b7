// Stand-in for Paper's API, not the real server: a player, whose messages and sounds are printed
// while online.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, OfflinePlayer {

    private final String name;
    private final UUID uniqueId;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile Location location;
    private volatile boolean op;
    private volatile boolean online;
    private volatile long ticksBefore;
    private volatile long joinedAtTick;

    public Player(String name, UUID uniqueId, Location location) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return online;
    }

    /** Stand-in: the server marks a join or a quit; play time counts the ticks in between. */
    public synchronized void setOnline(boolean online) {
        long tick = Bukkit.getServer().getCurrentTick();
        if (this.online && !online) ticksBefore += tick - joinedAtTick;
        if (online) joinedAtTick = tick;
        this.online = online;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Stand-in: grants a permission node; an op holds every permission. */
    public void addPermission(String node) {
        permissions.add(node);
    }

    /**
     * Permission defaults are ignored: a non-op holds only the nodes added here, whereas Bukkit
     * also grants nodes that default to true.
     */
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    /**
     * Always 0 here.
     */
    public int getPing() {
        return 0;
    }

    /**
     * Always 20 here.
     */
    public double getHealth() {
        return 20.0D;
    }

    /**
     * The argument is ignored: every statistic gives the ticks spent online since this server
     * started, not a saved per-statistic value as in Bukkit.
     */
    public synchronized int getStatistic(Statistic statistic) {
        long now = online ? Bukkit.getServer().getCurrentTick() - joinedAtTick : 0;
        return (int) (ticksBefore + now);
    }

    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location target) {
        location = target.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        if (online) Bukkit.getServer().print("[sound " + name + "] " + sound.name());
    }

    @Override
    public void sendMessage(Component message) {
        if (online) Bukkit.getServer().print("[to " + name + "] " + Bukkit.getServer().show(message));
    }
}
