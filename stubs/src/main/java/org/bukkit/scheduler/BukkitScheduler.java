// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
  int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

  int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);

  void cancelTasks(Plugin plugin);
}
