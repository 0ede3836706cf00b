/*
 * Keeps an in-memory index of command portals and answers which portal a location falls in. Each
 * portal is a named list of block locations read from the portals file. On enable it loads
 * settings and portal data, hooks up the three commands and the player listener, registers the
 * permissions and schedules a periodic reload. loadConfiguration fills in defaults and rewrites
 * old single-string portal entries as lists. loadLocations then rebuilds portalLocations, which
 * getPortal searches. The two static helpers turn locations into and out of the space-separated
 * text stored in the files.
 */
package me.faris.cmdportals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import me.faris.cmdportals.Updater.UpdateResult;
import me.faris.cmdportals.listeners.PlayerListener;
import me.faris.cmdportals.listeners.commands.CommandAddPortal;
import me.faris.cmdportals.listeners.commands.CommandDeletePortal;
import me.faris.cmdportals.listeners.commands.CommandListPortals;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class CommandPortals extends JavaPlugin {

	private Settings pluginSettings;
	private String pluginVersion;
	/**
	 * Kept as a plain Object and left null when WorldEdit is not loaded at enable time;
	 * hasWorldEdit only reports that null check.
	 */
	private Object worldEditPlugin;

	/**
	 * Maps each portal name, a key of the portals file, to its block locations. loadLocations
	 * swaps in a new map on every load, so a reference kept from before a reload still holds the
	 * old data.
	 */
	public Map<String, List<Location>> portalLocations = new HashMap<String, List<Location>>();
	public List<String> teleportingPlayers = new ArrayList<String>();

	@Override
	public void onEnable() {
		// Looked up once at enable, so WorldEdit loaded or removed later is not noticed.
		if (getServer().getPluginManager().getPlugin("WorldEdit") != null) {
			this.worldEditPlugin = getServer().getPluginManager().getPlugin("WorldEdit");
		}

		this.pluginSettings = new Settings(this.getDataFolder());
		this.pluginVersion = this.getDescription().getVersion();
		// Must come before the update block below, which reads autoUpdate and updateCheck from the
		// settings this call fills in.
		this.loadConfiguration();

		this.getCommand("addcmdportal").setExecutor(new CommandAddPortal(this));
		this.getCommand("delcmdportal").setExecutor(new CommandDeletePortal(this));
		this.getCommand("listcmdportals").setExecutor(new CommandListPortals(this));

		PluginManager pluginManager = this.getServer().getPluginManager();
		pluginManager.registerEvents(new PlayerListener(this), this);

		// Reading this list loads the Permissions class, whose static initializers fill it with
		// every declared node.
		for (Permission permission : Permissions.registeredPermissions) {
			pluginManager.addPermission(permission);
		}

		// Every 6000 ticks (about five minutes at the normal 20 ticks per second), starting after
		// the first 6000, this rereads the main, portals and commands files from disk and rebuilds
		// the portal index on the main thread. Hand edits to the files take effect without a
		// restart, and any unsaved in-memory changes to those configurations are dropped.
		this.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			@Override
			public void run() {
				CommandPortals.this.reloadConfig();
				CommandPortals.this.pluginSettings.reloadPortalsConfig();
				CommandPortals.this.pluginSettings.reloadCommandsConfig();
				CommandPortals.this.loadConfiguration();
			}
		}, 6000L, 6000L);

		// Download mode takes precedence: when autoUpdate is on, updateCheck is not consulted.
		// Only the results listed below are logged; any other result is silent.
		if (pluginSettings.autoUpdate) {
			Updater pluginUpdater = new Updater(this, 58145, this.getFile(),
					Updater.UpdateType.DEFAULT, true);
			Updater.UpdateResult updateResult = pluginUpdater.getResult();

			if (updateResult == UpdateResult.FAIL_APIKEY) {
				this.getLogger().info("Download failed: Improperly configured " +
						"the server's API key in the configuration");
			} else if (updateResult == UpdateResult.FAIL_BADID) {
				this.getLogger().info("Download failed: The id provided by the " +
						"plugin running the updater was invalid and doesn't " +
						"exist on DBO.");
			} else if (updateResult == UpdateResult.FAIL_DBO) {
				this.getLogger().info("Download failed: Could not connect to " +
						"BukkitDev.");
			} else if (updateResult == UpdateResult.FAIL_DOWNLOAD) {
				this.getLogger().info("Download failed: Could not download the file.");
			} else if (updateResult == UpdateResult.FAIL_NOVERSION) {
				this.getLogger().info("Download failed: The latest version has an " +
						"incorrect title.");
			} else if (updateResult == UpdateResult.SUCCESS) {
				this.getLogger().info("The latest version of CommandPortals has been " +
						"downloaded.");
			}
		} else {
			// Check-only mode prints nothing unless an update is available.
			if (pluginSettings.updateCheck) {
				Updater pluginUpdater = new Updater(this, 58145, this.getFile(),
					Updater.UpdateType.NO_DOWNLOAD, true);

				if (pluginUpdater.getResult() == UpdateResult.UPDATE_AVAILABLE) {
					CommandPortals.sendConsoleMessage("An update has been found! " +
							"Please download " + pluginUpdater.getLatestName() +
							". Link: " + pluginUpdater.getLatestFileLink());
				}
			} // End if the plugin should check for updates
		} // End if the plugin should automatically update (download)
	}

	@Override
	public void onDisable() {
		// Stops the periodic reload so it cannot fire after the plugin is disabled.
		this.getServer().getScheduler().cancelTasks(this);

		PluginManager pluginManager = this.getServer().getPluginManager();

		for (Permission permission : Permissions.registeredPermissions) {
			pluginManager.removePermission(permission);
		}

		Permissions.registeredPermissions.clear();
	}

	/**
	 * Fills in missing keys of the main config, copies its values into the shared Settings, gives
	 * the portals and commands files their headers and saves them, then migrates and reloads
	 * portal data. Called at enable and by the periodic reload.
	 */
	public void loadConfiguration() {
		this.getConfig().options().header("CommandPortals configuration");

		this.getConfig().addDefault("Run commands delay", 0.0D);
		this.getConfig().addDefault("Update check", true);
		this.getConfig().addDefault("Auto update", false);

		this.getConfig().options().copyDefaults(true);
		this.getConfig().options().copyHeader(true);

		// Saving after copyDefaults writes any missing default keys into the file, so a fresh
		// install gets a complete config.
		this.saveConfig();

		this.pluginSettings.runDelay = this.getConfig().getDouble("Run commands delay");
		this.pluginSettings.updateCheck = this.getConfig().getBoolean("Update check");
		this.pluginSettings.autoUpdate = this.getConfig().getBoolean("Auto update");

		this.pluginSettings.getPortalsConfig().options().header("CommandPortals portal configuration");
		this.pluginSettings.getPortalsConfig().options().copyHeader(true);
		// Because getPortalsConfig has just loaded the file and set its path, this save also
		// creates the file on a first run.
		this.pluginSettings.savePortalsConfig();

		this.pluginSettings.getCommandsConfig().options().header("CommandPortals commands configuration");
		this.pluginSettings.getCommandsConfig().options().copyHeader(true);
		this.pluginSettings.saveCommandsConfig();

		// Convert old portal data to new format
		Set<Entry<String, Object>> portalsConfig = this.pluginSettings.getPortalsConfig().getValues(false).entrySet();
		boolean modifiedConfig = false;

		// An older entry such as name: "w 1 64 2" becomes a one-element list ["w 1 64 2"]; entries
		// that are already lists are left as they are.
		for (Entry<String, Object> entry : portalsConfig) {
			if (entry.getValue() instanceof String && !(entry.getValue() instanceof List)) {
				modifiedConfig = true;
				this.pluginSettings.getPortalsConfig().set(entry.getKey(), Arrays.asList(String.valueOf(entry.getValue())));
			}
		} // End for each portal entry in the portals configuration

		// Written back only when an entry changed, so an ordinary reload does not rewrite the
		// file.
		if (modifiedConfig) {
			this.pluginSettings.savePortalsConfig();
		}

		this.loadLocations();
	} // End CommandPortals.loadConfiguration()

	/**
	 * Loads the locations of all the portals.
	 */
	private void loadLocations() {
		this.portalLocations = new HashMap<String, List<Location>>();

		boolean modifiedConfig = false;
		Set<Entry<String, Object>> portalsConfig = this.pluginSettings.getPortalsConfig().getValues(false).entrySet();

		for (Entry<String, Object> entry : portalsConfig) {
			if (entry.getValue() instanceof List) {
				List<String> portalLocationStringList = (List<String>) entry.getValue();
				List<Location> portalLocationList = new ArrayList<Location>();

				if (!portalLocationStringList.isEmpty()) {
					for (String portalLocationString : portalLocationStringList) {
						// Strings that do not parse are skipped, so a portal can hold fewer
						// locations than its file entry. A location whose world is not loaded is
						// still added, with a null world.
						Location portalLocation = CommandPortals.convertStringToLocation(portalLocationString);

						if (portalLocation != null) {
							portalLocationList.add(portalLocation);
						}
					}
				} else {
					// A portal with an empty list is removed from both files, but the empty list
					// is still put into the map below.
					this.pluginSettings.getPortalsConfig().set(entry.getKey(), null);
					this.pluginSettings.getCommandsConfig().set(entry.getKey(), null);
					modifiedConfig = true;
				} // End if the list of portals for the command is not empty

				portalLocations.put(entry.getKey(), portalLocationList);
			} else {
				// Any value that is not a list, such as a number or a nested section, removes the
				// portal from both files and leaves it out of the index.
				this.pluginSettings.getPortalsConfig().set(entry.getKey(), null);
				this.pluginSettings.getCommandsConfig().set(entry.getKey(), null);
				modifiedConfig = true;
			}
		} // End foreach configuration entry

		if (modifiedConfig) {
			this.pluginSettings.savePortalsConfig();
			this.pluginSettings.saveCommandsConfig();
		}
	}

	/**
	 * Returns the portal name string from a given location object.
	 *
	 * @param loc the portal location
	 *
	 * @return the portal name
	 */
	public String getPortal(Location loc) {
		if (loc == null) { // Make sure loc is not null
			return null;
		}

		if (loc.getWorld() == null) { // Make sure the location world isn't null
			return null;
		}

		// Only the block part of each coordinate is compared. It is rounded down, so x = 3.9 and
		// x = 3.1 both become 3, and -0.5 becomes -1, the block west of 0.5.
		try {
			String lW = loc.getWorld().getName();
			int lX = (int) Math.floor(loc.getX());
			int lY = (int) Math.floor(loc.getY());
			int lZ = (int) Math.floor(loc.getZ());

			// Scans every location of every portal and returns the first match. HashMap order is
			// unspecified, so a block shared by two portals may return either name. Example:
			// x=5.7, y=64.2, z=-2.0 in world "w" becomes 5, 64, -2 and matches a portal stored as
			// "w 5 64 -2".
			Set<Entry<String, List<Location>>> portalLocationsSet = portalLocations.entrySet();
			for (Entry<String, List<Location>> entryInSet : portalLocationsSet) {
				List<Location> locationList = entryInSet.getValue();

				for (Location portalLocation : locationList) {
					// A portal location with a null world throws here and is skipped, so one bad
					// entry does not end the search.
					try {
						String pW = portalLocation.getWorld().getName();
						int pX = (int) portalLocation.getX();
						int pY = (int) portalLocation.getY();
						int pZ = (int) portalLocation.getZ();

						if (lW.equals(pW) && lX == pX && lY == pY && lZ == pZ) {
							return entryInSet.getKey();
						} else {
							continue; // Stop this iteration
						}
					} catch (Exception ex) {
						continue;
					}
				}
			}

			return null;
		} catch (Exception ex) {
			return null;
		} // End try-catch for checking portals
	} // End CommandPortals.getPortal()

	public Settings getSettings() {
		return this.pluginSettings;
	}

	public String getVersion() {
		return this.pluginVersion;
	}

	public Object getWorldEdit() {
		return this.worldEditPlugin;
	}

	public boolean hasWorldEdit() {
		if (this.worldEditPlugin != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends message to the console that's prefixed with a little tag saying
	 * that it comes from CommandPortals.
	 *
	 * @param message the message to send to console
	 */
	public static void sendConsoleMessage(String message) {
		Bukkit.getConsoleSender().sendMessage(ChatColor.GOLD + "[" + ChatColor.DARK_RED + "CommandPortals" + ChatColor.GOLD + "] " + ChatColor.RED + message);
	}

	/**
	 * Writes "world x y z" separated by spaces, the format convertStringToLocation reads back.
	 * With roundedValues each coordinate is cast to int, which truncates toward zero: 12.9 gives
	 * 12 and -3.7 gives -3. A null world is written as "world".
	 */
	public static String convertLocationToString(Location location, boolean roundedValues) {
		if (location == null) {
			// Six numbers follow the world name here, but the reader only uses the first three.
			return "world 0.0 50.0 0.0 0.0 0.0";
		}

		String strLoc = (location.getWorld() != null ? location.getWorld().getName() : "world") + " ";

		if (roundedValues) {
			strLoc += (int) location.getX() + " " + (int) location.getY() + " " + (int) location.getZ();
		} else {
			strLoc += location.getX() + " " + location.getY() + " " + location.getZ();
		}

		return strLoc;
	}

	/**
	 * Converts a string to a location.
	 *
	 * @param strLocation the string containing the location
	 *
	 * @return the converted string as a location
	 */
	public static Location convertStringToLocation(String strLocation) {
		if (strLocation == null) {
			return null;
		}

		try {
			// Without a space the string cannot hold both a world name and coordinates.
			if (!strLocation.contains(" ")) {
				return null;
			}

			// Needs at least four parts: world name, x, y, z; anything after the fourth is
			// ignored. Fewer parts or a non-numeric coordinate throw and give null, so "w 1 2"
			// gives null while "w 1.5 64 -3" gives x=1.5, y=64.0, z=-3.0.
			String locSplit[] = strLocation.split(" ");

			// An unknown world name gives a null World rather than an exception, so the result can
			// be a location with no world.
			World w = Bukkit.getWorld(locSplit[0]);
			double x = Double.parseDouble(locSplit[1]);
			double y = Double.parseDouble(locSplit[2]);
			double z = Double.parseDouble(locSplit[3]);

			return new Location(w, x, y, z);
		} catch (Exception ex) {
			return null;
		} // End try-catch for converting the string location
	} // End CommandPortals.convertStringToLocation()

}
