// Stand-in for Paper's API, not the real server: a main thread that ticks 20 times a second and runs
// each task at its tick. Async tasks run there too, at their tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    static final class Task {
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    private static final long TICK_NANOS = 50_000_000L;

    private final List<Task> tasks = new ArrayList<>();
    /** The tick begun last, and the tick finished last. */
    private long tick;
    private long finished;
    private volatile boolean running;

    public void runTask(JavaPlugin plugin, Runnable task) {
        schedule(task, 0, 0);
    }

    public void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
        schedule(task, delay, 0);
    }

    synchronized Task schedule(Runnable body, long delay, long period) {
        Task task = new Task(body, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public synchronized long getCurrentTick() {
        return tick;
    }

    /** Stand-in: starts the main thread. */
    public void start() {
        running = true;
        Thread thread = new Thread(this::loop, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stand-in: ends the main thread after the tick in progress. */
    public synchronized void stop() {
        running = false;
        notifyAll();
    }

    /** Stand-in: runs the body on the main thread at the next tick and waits for it. */
    public void callSync(Runnable body) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(() -> {
            try {
                body.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        }, 0, 0);
        done.join();
    }

    /** Stand-in: waits until the given number of ticks from now have run. */
    public synchronized void awaitTicks(long count) {
        long target = tick + count;
        while (running && finished < target) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                    Task task = it.next();
                    if (task.cancelled) {
                        it.remove();
                    } else if (task.due <= tick) {
                        due.add(task);
                        if (task.period > 0) task.due = tick + task.period;
                        else it.remove();
                    }
                }
            }
            for (Task task : due) {
                if (task.cancelled) continue;
                try {
                    task.body.run();
                } catch (Throwable e) {
                    Bukkit.getServer().error("Task threw an exception", e);
                }
            }
            synchronized (this) {
                finished = tick;
                notifyAll();
            }
            // A late tick is not made up for, so 20 ticks always take at least a second.
            next = Math.max(next + TICK_NANOS, System.nanoTime());
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }
}
