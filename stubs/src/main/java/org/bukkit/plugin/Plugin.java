// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
  File getDataFolder();

  PluginDescriptionFile getDescription();

  Server getServer();

  Logger getLogger();
}
