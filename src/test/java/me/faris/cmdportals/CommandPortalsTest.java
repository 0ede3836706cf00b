/*
 * Runs the plugin from target/classes on an in-process server in a temporary folder. It drives the
 * plugin with console lines such as join, move, chat, tp and stop, and with ticks, then checks the
 * printed lines and the saved portals.yml and commands.yml. Every test calls start first, which
 * writes config.yml, enables the plugin with its output captured and logs in Steve as an operator.
 * The update tests also serve jars from files/58145 over a local HTTP file API.
 */
package me.faris.cmdportals;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.FileApi;
import standin.StandInServer;

/** Runs the plugin from target/classes on the stand-in server, as console lines and ticks. */
class CommandPortalsTest {
  @TempDir File folder;
  /**
   * Replaced on each start, so count and assertPrinted see only what the latest server printed.
   */
  ByteArrayOutputStream output;
  StandInServer server;

  /**
   * The config is written before the server exists so the plugin reads it when enabled; Steve is
   * opped so his chat commands pass the permission checks.
   */
  void start(String config) throws Exception {
    write("plugins/CommandPortals/config.yml", config);
    output = new ByteArrayOutputStream();
    server = new StandInServer(folder, new PrintStream(output, true, "UTF-8"));
    server.load(new File("target/classes"));
    server.enable();
    run("join Steve", "op Steve");
  }

  void start() throws Exception {
    start("Update check: false\n");
  }

  void run(String... lines) {
    for (String line : lines) {
      server.dispatchCommand(server, line);
    }
  }

  void ticks(int count) {
    for (int i = 0; i < count; i++) {
      server.tick();
    }
  }

  long count(String line) {
    return asList(output.toString().split("\n")).stream().filter(line::equals).count();
  }

  /**
   * Needs a newline after the text, so a two-line string checks two consecutive printed lines.
   */
  void assertPrinted(String... lines) {
    for (String line : lines) {
      assertTrue(output.toString().contains(line + "\n"), () -> line + " not in:\n" + output);
    }
  }

  void write(String name, String text) throws Exception {
    File file = new File(folder, name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  YamlConfiguration yaml(String name) {
    return YamlConfiguration.loadConfiguration(new File(folder, "plugins/CommandPortals/" + name));
  }

  @Test
  void createsAPortalAtThePlayersBlock() throws Exception {
    start();
    run("move Steve 3.5 64 2.5", "chat Steve /addcmdportal gate say Hi <player>");
    assertPrinted("[Steve] The command portal 'gate' has been created.");
    // Position 3.5 64 2.5 lies in block 3 64 2, which is saved as world 3.0 64.0 2.0.
    assertEquals(asList("world 3.0 64.0 2.0"), yaml("portals.yml").getStringList("gate"));
    assertEquals(asList("say Hi <player>"), yaml("commands.yml").getStringList("gate"));
  }

  @Test
  void createsAPortalFromAWorldEditSelection() throws Exception {
    start();
    run("move Steve 1.5 64 1.5", "chat Steve //pos1", "move Steve 2.5 65 3.5", "chat Steve //pos2",
        "chat Steve /addcmdportal box say Box", "move Steve 2.5 65 2.5");
    // Corners 1 64 1 and 2 65 3 span 2 × 2 × 3 = 12 blocks; the last move, to block 2 65 2, is
    // inside them.
    assertEquals(12, yaml("portals.yml").getStringList("box").size());
    assertPrinted("[Server] Box");
  }

  @Test
  void addsACommandToAPortal() throws Exception {
    start();
    run("chat Steve /addcmdportal spawn say One", "chat Steve /addcmdportal spawn //say Two");
    assertPrinted("[Steve] The command portal 'spawn' has been updated with the new command.");
    // One leading slash is dropped: //say Two is stored as /say Two.
    assertEquals(asList("say One", "/say Two"), yaml("commands.yml").getStringList("spawn"));
  }

  @Test
  void deletesAPortal() throws Exception {
    start();
    run("chat Steve /addcmdportal spawn say One", "delcmdportal spawn", "listcmdportals");
    assertPrinted("You have deleted the command portal 'spawn'.", "There are no command portals.");
    assertFalse(yaml("portals.yml").contains("spawn"));
    assertFalse(yaml("commands.yml").contains("spawn"));
  }

  @Test
  void listsPortals() throws Exception {
    start();
    run("chat Steve /addcmdportal spawn say One", "chat Steve /listcmdportals");
    assertPrinted("[Steve] Command portals (1):\n[Steve] spawn");
  }

  @Test
  void walkingIntoAPortalRunsItsCommandsThenWaitsOutTheCooldown() throws Exception {
    start();
    run("move Steve 3.5 64 3.5", "chat Steve /addcmdportal gate say Hi <player>", "move Steve 0.5 64 0.5",
        "move Steve 3.5 64 3.5", "move Steve 0.5 64 0.5", "move Steve 3.5 64 3.5");
    // Re-entering inside the cooldown does not run the command again.
    assertEquals(1L, count("[Server] Hi Steve"));
    ticks(30);
    run("move Steve 0.5 64 0.5", "move Steve 3.5 64 3.5");
    assertEquals(2L, count("[Server] Hi Steve"));
  }

  @Test
  void aRunDelayRunsTheCommandsThatManyTicksLater() throws Exception {
    start("Update check: false\nRun commands delay: 1.5\n");
    run("move Steve 3.5 64 3.5", "chat Steve /addcmdportal gate say Hi <player>", "move Steve 0.5 64 0.5",
        "move Steve 3.5 64 3.5");
    // 1.5 seconds is 1.5 × 20 = 30 ticks, so nothing shows after 29 ticks and the command runs on
    // the 30th.
    ticks(29);
    assertEquals(0L, count("[Server] Hi Steve"));
    ticks(1);
    assertEquals(1L, count("[Server] Hi Steve"));
  }

  @Test
  void teleportingIntoAPortalRunsItsCommands() throws Exception {
    start();
    run("move Steve 3.5 64 3.5", "chat Steve /addcmdportal gate say Hi <player>", "tp Steve 3.5 80 3.5",
        "tp Steve 3.5 64 3.5");
    assertEquals(1L, count("[Server] Hi Steve"));
  }

  @Test
  void theFiveMinuteReloadUsesTheFilesOnDisk() throws Exception {
    start();
    write("plugins/CommandPortals/portals.yml", "gate: world 3.0 64.0 3.0\nempty: []\n");
    write("plugins/CommandPortals/commands.yml", "gate: [say Gate <player>]\nempty: [say Empty]\n");
    // 6000 ticks are five minutes at 20 ticks a second; the files were written after enabling, so
    // only the reload reads them, and it drops empty, which has no locations.
    ticks(6000);
    assertEquals(asList("world 3.0 64.0 3.0"), yaml("portals.yml").getStringList("gate"));
    assertFalse(yaml("portals.yml").contains("empty"));
    assertFalse(yaml("commands.yml").contains("empty"));
    run("move Steve 3.5 64 3.5");
    assertPrinted("[Server] Gate Steve");
  }

  @Test
  void stoppingRemovesThePermissions() throws Exception {
    start();
    run("stop");
    // Adding cmdportals.use again succeeds only if the plugin removed it when stopped.
    assertDoesNotThrow(() -> server.addPermission(new Permission("cmdportals.use")));
  }

  @Test
  void refusesWrongUse() throws Exception {
    start();
    // In order: no command, no name, a console sender, Alex without op, an unknown portal, Alex
    // walking through the portal, and names with a dot and with an underscore.
    run("join Alex", "chat Steve /addcmdportal spawn", "delcmdportal", "addcmdportal spawn say Hi",
        "chat Alex /addcmdportal spawn say Hi", "delcmdportal nowhere",
        "chat Steve /addcmdportal spawn say Hi <player>", "move Alex 3.5 64 3.5", "move Alex 0.5 64 0.5",
        "chat Steve /addcmdportal a.b say Hi", "chat Steve /addcmdportal a_b say Hi");
    assertPrinted("[Steve] Usage: /addcmdportal <portal> <command>", "Usage: /delcmdportal <portal>",
        "You must be a player to use that command.", "[Alex] You do not have access to that command.",
        "A command portal with that name does not exist.",
        "[Steve] Please use only underscores, letters and numbers for the portal name.",
        "[Steve] The command portal 'a_b' has been created.");
    assertEquals(0L, count("[Server] Hi Alex"));
  }

  /**
   * Each jar holds its own name as text, so a download is checked by its content. The API stops
   * when start returns, so update checks must finish during enabling.
   */
  String update(String config, String key, String apiKey, String... jars) throws Exception {
    for (String jar : jars) {
      write("files/58145/" + jar, jar);
    }
    HttpServer api = FileApi.start(0, new File(folder, "files"), key);
    try {
      write("plugins/Updater/config.yml", "host: http://127.0.0.1:" + api.getAddress().getPort() + "\n"
          + (apiKey != null ? "api-key: " + apiKey + "\n" : ""));
      start(config);
      return "http://127.0.0.1:" + api.getAddress().getPort();
    } finally {
      api.stop(0);
    }
  }

  @Test
  void updateCheckAnnouncesANewerVersion() throws Exception {
    String host = update("Update check: true\n", null, null, "CommandPortals v0.9.jar", "CommandPortals v9.9.jar");
    // The last listed file, v9.9, is newer than the plugin; the space in its file name appears as
    // %20 in the link.
    assertPrinted("[CommandPortals] An update has been found! Please download CommandPortals v9.9. Link: " + host
        + "/files/58145/CommandPortals%20v9.9.jar");
  }

  @Test
  void autoUpdateDownloadsTheNewerVersion() throws Exception {
    update("Auto update: true\n", "key", "key", "CommandPortals v9.9.jar");
    // The plugin was loaded from a folder named classes, so its update lands under that name in
    // plugins/update.
    assertEquals("CommandPortals v9.9.jar", Files.readString(new File(folder, "plugins/update/classes").toPath()));
    assertPrinted("[CommandPortals] The latest version of CommandPortals has been downloaded.");
  }

  @Test
  void updateFailuresAreReported() throws Exception {
    // No jars give an empty listing, reported as a bad id; a wrong key gets a 403; a title without
    // " v" and a number has no version.
    update("Auto update: true\n", null, null);
    assertPrinted("[CommandPortals] Download failed: The id provided by the plugin running the updater was "
        + "invalid and doesn't exist on DBO.");
    update("Auto update: true\n", "key", "wrong");
    assertPrinted("[CommandPortals] Download failed: Improperly configured the server's API key in the configuration");
    update("Auto update: true\n", null, null, "CommandPortals.jar");
    assertPrinted("[CommandPortals] Download failed: The latest version has an incorrect title.");
  }
}
