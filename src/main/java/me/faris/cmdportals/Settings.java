/*
 * Owns the portals and commands YAML files in the plugin's data folder and holds the values copied
 * from the main config. Each file is loaded lazily: its getter loads it on first use, reload
 * rereads it from disk and drops unsaved changes, and save writes it back.
 */
package me.faris.cmdportals;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Settings {

	private File dataFolder = null;
	private File portalsFile = null;
	private FileConfiguration portalsConfig = null;
	private File commandsFile = null;
	private FileConfiguration commandsConfig = null;

	/**
	 * These defaults hold only until loadConfiguration overwrites them from the main config.
	 */
	public double runDelay = 0.0D;
	public boolean updateCheck = true;
	public boolean autoUpdate = true;

	public Settings(File dataFolder) {
		this.dataFolder = dataFolder;
	}

	public void reloadPortalsConfig() {
		if (portalsFile == null) {
			portalsFile = new File(dataFolder, "portals.yml");
		}

		// A missing file yields an empty configuration, so a first run starts with no portals.
		portalsConfig = YamlConfiguration.loadConfiguration(portalsFile);
	}

	public FileConfiguration getPortalsConfig() {
		if ((portalsConfig == null) || (portalsFile == null)) {
			reloadPortalsConfig();
		}

		return portalsConfig;
	}

	/**
	 * Does nothing if the file was never loaded; a failed write is reported on the console instead
	 * of being thrown.
	 */
	public void savePortalsConfig() {
		if ((portalsConfig == null) || (portalsFile == null)) {
			return;
		}

		try {
			portalsConfig.save(portalsFile);
		} catch (IOException ex) {
			CommandPortals.sendConsoleMessage("Could not save CommandPortals portal configuration as " + portalsFile.getName() + ".");
		}
	}

	public void reloadCommandsConfig() {
		if (commandsFile == null) {
			commandsFile = new File(dataFolder, "commands.yml");
		}

		commandsConfig = YamlConfiguration.loadConfiguration(commandsFile);
	}

	public FileConfiguration getCommandsConfig() {
		if ((commandsConfig == null) || (commandsFile == null)) {
			reloadCommandsConfig();
		}

		return commandsConfig;
	}

	public void saveCommandsConfig() {
		if ((commandsConfig == null) || (commandsFile == null)) {
			return;
		}

		try {
			commandsConfig.save(commandsFile);
		} catch (IOException ex) {
			CommandPortals.sendConsoleMessage("Could not save CommandPortals command configuration as " + commandsFile.getName() + ".");
		}
	}

}
