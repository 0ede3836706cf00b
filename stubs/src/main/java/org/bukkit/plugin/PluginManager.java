// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
  Plugin getPlugin(String name);

  void registerEvents(Listener listener, Plugin plugin);

  void addPermission(Permission permission);

  void removePermission(Permission permission);
}
