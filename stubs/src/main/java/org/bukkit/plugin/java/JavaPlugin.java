// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
  /**
   * Bukkit gives each plugin a logger that prefixes its name; this anonymous one adds no prefix.
   */
  private final Logger logger = Logger.getAnonymousLogger();
  private Server server;
  private PluginDescriptionFile description;
  private File file, dataFolder;
  private Map<String, PluginCommand> commands;
  private FileConfiguration config;

  /** The stand-in server hands the plugin what it has loaded it from, before enabling it. */
  public final void init(Server server, PluginDescriptionFile description, File file, File dataFolder,
      Map<String, PluginCommand> commands) {
    this.server = server;
    this.description = description;
    this.file = file;
    this.dataFolder = dataFolder;
    this.commands = commands;
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public FileConfiguration getConfig() {
    if (config == null) {
      reloadConfig();
    }
    return config;
  }

  public void reloadConfig() {
    // Bukkit also applies the jar's own config.yml as defaults here; this stub reads only the data
    // folder's file.
    config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
  }

  public void saveConfig() {
    try {
      getConfig().save(new File(dataFolder, "config.yml"));
    } catch (IOException ex) {
      logger.severe("Could not save config.yml: " + ex);
    }
  }

  public File getDataFolder() {
    return dataFolder;
  }

  public PluginDescriptionFile getDescription() {
    return description;
  }

  public PluginCommand getCommand(String name) {
    return commands.get(name);
  }

  public Server getServer() {
    return server;
  }

  public Logger getLogger() {
    return logger;
  }

  protected final File getFile() {
    return file;
  }
}
