// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit;

public interface World {
  String getName();
}
