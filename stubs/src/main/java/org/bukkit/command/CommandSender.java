// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.command;

import org.bukkit.permissions.Permission;

public interface CommandSender {
  void sendMessage(String message);

  boolean hasPermission(Permission permission);
}
