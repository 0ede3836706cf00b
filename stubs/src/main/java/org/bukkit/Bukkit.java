// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;

public final class Bukkit {
  private static Server server;

  private Bukkit() {
  }

  public static void setServer(Server server) {
    Bukkit.server = server;
  }

  public static ConsoleCommandSender getConsoleSender() {
    return server.getConsoleSender();
  }

  public static World getWorld(String name) {
    return server.getWorld(name);
  }
}
