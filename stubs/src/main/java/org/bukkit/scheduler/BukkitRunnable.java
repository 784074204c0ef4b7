// Stand-in for Paper's API, not the real server: a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private volatile BukkitScheduler.Task task;

    public void runTaskLater(JavaPlugin plugin, long delay) {
        // A second call reschedules here; Bukkit throws once a task is scheduled.
        task = Bukkit.getScheduler().schedule(this, delay, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().schedule(this, delay, Math.max(1, period));
    }

    public void cancel() {
        BukkitScheduler.Task scheduled = task;
        if (scheduled == null) throw new IllegalStateException("Not scheduled yet");
        scheduled.cancelled = true;
    }
}
