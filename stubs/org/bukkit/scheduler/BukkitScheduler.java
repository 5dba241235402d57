// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler): runs plugin tasks on a background timer, a tick being 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private static final long TICK_MILLIS = 50L;
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /** The host has no main thread of its own: synchronous tasks run on the timer too. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskAsynchronously(plugin, task);
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        ScheduledFuture<?> future = timer.schedule(guarded(plugin, task), 0L, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        ScheduledFuture<?> future = timer.scheduleAtFixedRate(guarded(plugin, task),
                delayTicks * TICK_MILLIS, Math.max(1L, periodTicks) * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    // A failing run is logged and the timer goes on, as a server does.
    private static Runnable guarded(JavaPlugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "Task failed", exception);
            }
        };
    }
}
