/* Stand-in for the Bukkit API (no registry serves it): only the members that the plug-ins and the stand-in server call. */
package org.bukkit.scheduler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

/**
 * Ticks 20 times a second on the server's main thread: sync tasks run there, async ones on worker
 * threads. Delays and periods are in ticks.
 */
public class BukkitScheduler {
    private static class Task {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean async;
        final long period;
        long next_tick;

        Task(int id, Plugin plugin, Runnable runnable, boolean async, long next_tick, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.next_tick = next_tick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new LinkedList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler worker");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger(), running = new AtomicInteger();
    private long current_tick;

    private synchronized int schedule(Plugin plugin, Runnable task, boolean async, long delay, long period) {
        int id = ids.incrementAndGet();
        tasks.add(new Task(id, plugin, task, async, current_tick + Math.max(delay, 0), period));
        return id;
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(period, 1)); }
    public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(period, 1)); }

    /** Drops every task of the plug-in; a task already running is not stopped. */
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** True when no one-off task waits and no task runs. */
    public synchronized boolean isIdle() {
        return running.get() == 0 && tasks.stream().allMatch(task -> task.period > 0);
    }

    /** One tick, called by the stand-in server's main thread. */
    public void mainThreadHeartbeat() {
        List<Task> due = new LinkedList<>();
        synchronized (this) {
            for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext();) {
                Task task = iterator.next();
                if (task.next_tick <= current_tick) {
                    due.add(task);
                    running.incrementAndGet();
                    if (task.period > 0) task.next_tick = current_tick + task.period;
                    else iterator.remove();
                }
            }
            current_tick++;
        }
        for (Task task : due) {
            if (task.async) {
                workers.execute(() -> {
                    run(task);
                    running.decrementAndGet();
                });
            } else {
                run(task);
                running.decrementAndGet();
            }
        }
    }

    private static void run(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable t) {
            // Bukkit logs a task's exception as a warning through its plug-in's logger; this stub
            // prints it to standard error instead.
            System.err.println("Task #" + task.id + " for " + (task.plugin == null ? "the server" : task.plugin.getName()) + " threw:");
            t.printStackTrace();
        }
    }
}
