package me.faris.cmdportals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Asks the file API for the newest file of a project and, with UpdateType.DEFAULT, downloads it into
 * the server's update folder when it is newer than the plugin. All the work is done in the constructor.
 * The API's address and key are read from plugins/Updater/config.yml ("host", "api-key").
 */
public class Updater {

	public enum UpdateType {
		DEFAULT, NO_DOWNLOAD
	}

	public enum UpdateResult {
		SUCCESS, NO_UPDATE, UPDATE_AVAILABLE, FAIL_DBO, FAIL_APIKEY, FAIL_BADID, FAIL_NOVERSION, FAIL_DOWNLOAD
	}

	// A title such as "CommandPortals v1.2" holds the version after " v".
	private static final Pattern TITLE_VERSION = Pattern.compile(" v(\\d+(\\.\\d+)*)");

	private UpdateResult result;
	private String latestName;
	private String latestFileLink;

	public Updater(Plugin plugin, int projectId, File file, UpdateType type, boolean announce) {
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder().getParentFile(), "Updater/config.yml"));
		String host = config.getString("host", "https://servermods.forgesvc.net");
		String apiKey = config.getString("api-key", null);

		Object answer;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(host + "/servermods/files?projectIds=" + projectId).openConnection();
			if (apiKey != null) {
				connection.addRequestProperty("X-API-Key", apiKey);
			}
			// This is checked before reading, because getInputStream throws on a 403 and the catch
			// below would report it as FAIL_DBO.
			if (connection.getResponseCode() == 403) {
				this.result = UpdateResult.FAIL_APIKEY;
				return;
			}
			answer = JSONValue.parse(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		} catch (IOException ex) {
			// Any other error status also throws from getInputStream, so it ends as FAIL_DBO too.
			answer = null;
		}

		// JSONValue.parse gives null for a body it cannot parse, so an unreachable host or a bad
		// body both end here.
		if (!(answer instanceof JSONArray)) {
			this.result = UpdateResult.FAIL_DBO;
			return;
		}
		JSONArray files = (JSONArray) answer;
		// An empty list means the project id matched no files.
		if (files.isEmpty()) {
			this.result = UpdateResult.FAIL_BADID;
			return;
		}

		// The answer lists the files oldest first.
		JSONObject latest = (JSONObject) files.get(files.size() - 1);
		// A missing field becomes the text "null", not a null reference. A missing name has no
		// version, so it gives FAIL_NOVERSION.
		this.latestName = String.valueOf(latest.get("name"));
		this.latestFileLink = String.valueOf(latest.get("downloadUrl"));

		Matcher titleVersion = TITLE_VERSION.matcher(this.latestName);
		if (!titleVersion.find()) {
			this.result = UpdateResult.FAIL_NOVERSION;
		} else if (!isNewer(titleVersion.group(1), plugin.getDescription().getVersion())) {
			this.result = UpdateResult.NO_UPDATE;
		} else if (type == UpdateType.NO_DOWNLOAD) {
			this.result = UpdateResult.UPDATE_AVAILABLE;
		} else {
			if (announce) {
				plugin.getLogger().info("About to download a new update: " + this.latestName);
			}
			File updateFolder = plugin.getServer().getUpdateFolderFile();
			updateFolder.mkdirs();
			try (InputStream in = new URL(this.latestFileLink).openStream()) {
				// The copy takes the running plugin file's name, not the download's name. With
				// target/classes as the plugin file, it is saved as update/classes.
				Files.copy(in, new File(updateFolder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				this.result = UpdateResult.FAIL_DOWNLOAD;
				return;
			}
			if (announce) {
				plugin.getLogger().info("Finished updating: " + this.latestName + " is in " + updateFolder.getPath());
			}
			this.result = UpdateResult.SUCCESS;
		}
	}

	/**
	 * Compares the two versions number by number; a missing number counts as 0.
	 */
	private static boolean isNewer(String latest, String current) {
		String[] latestNumbers = latest.split("\\.");
		String[] currentNumbers = current.split("\\.");

		// The shorter version is padded with zeros: 1.10 beats 1.9 because 10 > 9, while 1.2
		// against 1.2.0 gives false.
		for (int i = 0; i < Math.max(latestNumbers.length, currentNumbers.length); i++) {
			int latestNumber = number(latestNumbers, i);
			int currentNumber = number(currentNumbers, i);
			if (latestNumber != currentNumber) {
				return latestNumber > currentNumber;
			}
		}

		return false;
	}

	// The leading digits of the i-th part, such as 0 for "0-SNAPSHOT".
	private static int number(String[] parts, int i) {
		// A part past the end counts as 0. A digit run beyond the int range makes parseInt throw.
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	public UpdateResult getResult() {
		return this.result;
	}

	public String getLatestName() {
		return this.latestName;
	}

	public String getLatestFileLink() {
		return this.latestFileLink;
	}

}
