// Stand-in for the Bukkit API. Delays and periods are in ticks, 20 a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    BukkitTask runTask(JavaPlugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period);
}
