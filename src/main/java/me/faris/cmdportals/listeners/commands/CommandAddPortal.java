/*
 * Handles /addcmdportal <portal> <command...> for players with the create permission. A new name
 * takes its block locations from the player's WorldEdit cuboid selection when both corners exist
 * in one world, otherwise from the block the player stands in. The locations go to the portals
 * config as strings, the command goes to the commands config as a one-item list, and the plugin's
 * in-memory portalLocations map gets the Location objects. An existing name gets the command
 * appended to its list; if it has no commands entry it is removed from the portals config and the
 * map instead. Console senders are refused.
 */
package me.faris.cmdportals.listeners.commands;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.CuboidSelection;
import com.sk89q.worldedit.bukkit.selections.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import me.faris.cmdportals.CommandPortals;
import me.faris.cmdportals.Cuboid;
import me.faris.cmdportals.Permissions;
import me.faris.cmdportals.listeners.CommandBase;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandAddPortal extends CommandBase {
  public CommandAddPortal(final CommandPortals cmdPortals) {
    super(cmdPortals);
  }

  @Override
  protected boolean onCommand(final CommandSender sender, final String command, final String[] args) {
    // The console check comes before the command-name check, so the console gets the refusal for
    // any command routed to this executor.
    if (!isConsole(sender)) {
      if (command.equalsIgnoreCase("addcmdportal")) {
        final Player p = this.getPlayer(sender);
        if (p.hasPermission(Permissions.PORTAL_CREATE)) {
          // At least a portal name and one command word are required.
          if (args.length < 2) {
            p.sendMessage(ChatColor.GOLD + "CommandPortals v" + this.getPlugin().getVersion() + " by " + ChatColor.RED + "ExampleDev");
            p.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.DARK_RED + "/" + command.toLowerCase() + " <portal> <command>");
          } else {
            final String portalName = args[0];
            // A name with any character matched by INVALID_CHARS_PATTERN is rejected.
            if (!containsIllegals(portalName)) {
              // Whether the portal is new is decided by the in-memory map, not by the config
              // files.
              if (!this.getPlugin().portalLocations.containsKey(portalName)) {
                String commandToAdd = "";
                // Joins args from index 1 with single spaces: ["spawn", "tp", "<player>", "0",
                // "64", "0"] gives "tp <player> 0 64 0".
                for (int i = 1; i < args.length; i++) {
                  if (i == args.length - 1) { // Last loop
                    commandToAdd += args[i];
                  } else {
                    commandToAdd += args[i] + " ";
                  }
                }

                // Only a leading double slash is reduced to one, so "//set 0" is stored as "/set
                // 0" while "/say hi" is kept as typed.
                if (commandToAdd.startsWith("//")) {
                  commandToAdd = commandToAdd.replaceFirst("/", "");
                }

                List<Location> portalLocations = new ArrayList<Location>();
                final List<String> portalLocationsString = new ArrayList<String>();

                if (this.getPlugin().hasWorldEdit()) {
                  final WorldEditPlugin worldEditPlugin = (WorldEditPlugin)this.getPlugin().getWorldEdit();
                  if (worldEditPlugin.getSelection(p) != null) {
                    final Selection playerSelection = worldEditPlugin.getSelection(p);
                    if (playerSelection instanceof CuboidSelection) {
                      final CuboidSelection cuboidSelection = (CuboidSelection)playerSelection;
                      // Missing corners or corners in different worlds leave portalLocations
                      // empty, which falls through to the single-block case below.
                      if (cuboidSelection.getMaximumPoint() != null && cuboidSelection.getMinimumPoint() != null && cuboidSelection.getMaximumPoint().getWorld() != null && cuboidSelection.getMaximumPoint().getWorld().equals(cuboidSelection.getMinimumPoint().getWorld())) {
                        final Cuboid selectionCuboid = new Cuboid(cuboidSelection.getMaximumPoint(), cuboidSelection.getMinimumPoint());
                        // portalLocations is replaced by the Cuboid's own list, and each entry is
                        // also stored in string form for the config.
                        portalLocations = selectionCuboid.getLocations();
                        for (Location portalLocation : portalLocations) {
                          portalLocationsString.add(CommandPortals.convertLocationToString(portalLocation, false));
                        }
                      }
                    }
                  }
                }

                if (portalLocations.isEmpty()) { // Not a valid WE selection? Add with one block!
                  // Coordinates are rounded down, giving the block position in the player's
                  // world.
                  final Location portalLocation = new Location(p.getLocation().getWorld(), Math.floor(p.getLocation().getX()), Math.floor(p.getLocation().getY()), Math.floor(p.getLocation().getZ()));
                  portalLocations.add(portalLocation);
                  portalLocationsString.add(CommandPortals.convertLocationToString(portalLocation, false));
                }

                // Each config is saved right after it is set, so the portal survives a restart
                // even if a later step fails.
                this.getPlugin().getSettings().getPortalsConfig().set(portalName, portalLocationsString);
                this.getPlugin().getSettings().savePortalsConfig();

                // Arrays.asList makes a one-command list that replaces any commands entry already
                // stored under this name.
                this.getPlugin().getSettings().getCommandsConfig().set(portalName, Arrays.asList(commandToAdd));
                this.getPlugin().getSettings().saveCommandsConfig();

                this.getPlugin().portalLocations.put(portalName, portalLocations);
                p.sendMessage(ChatColor.GOLD + "The command portal '" + portalName + "' has been created.");
              } else {
                // A name in the map but missing from the commands config is treated as broken.
                if (this.getPlugin().getSettings().getCommandsConfig().contains(portalName)) { // The portal exists!
                  final List<String> portalCommands = this.getPlugin().getSettings().getCommandsConfig().getStringList(portalName);
                  String commandToAdd = "";
                  for (int i = 1; i < args.length; i++) {
                    if (i == args.length - 1) { // Last loop
                      commandToAdd += args[i];
                    } else {
                      commandToAdd += args[i] + " ";
                    }
                  }

                  if (commandToAdd.startsWith("//")) {
                    commandToAdd = commandToAdd.replaceFirst("/", "");
                  }

                  // Appends to the end, so commands run in the order they were added; duplicates
                  // are kept.
                  portalCommands.add(commandToAdd);

                  this.getPlugin().getSettings().getCommandsConfig().set(portalName, portalCommands);
                  this.getPlugin().getSettings().saveCommandsConfig();
                  p.sendMessage(ChatColor.GOLD + "The command portal '" + portalName + "' has been updated with the new command.");
                } else {
                  p.sendMessage(ChatColor.GOLD + "This command portal has not been defined properly. Deleting command portal.");
                  // Setting the key to null removes the portal from the config; the command just
                  // typed is discarded.
                  this.getPlugin().getSettings().getPortalsConfig().set(portalName, null);
                  this.getPlugin().getSettings().savePortalsConfig();
                  this.getPlugin().portalLocations.remove(portalName);
                }
              }
            } else {
              p.sendMessage(ChatColor.RED + "Please use only underscores, letters and numbers for the portal name.");
            }
          }
        } else {
          sendNoAccessMessage(sender);
        }

        return true;
      }
    } else {
      sender.sendMessage(ChatColor.RED + "You must be a player to use that command.");
      return true;
    }

    // Reached only by a player running a command name this class does not handle, letting Bukkit
    // show its usage text.
    return false;
  }

  /**
   * Matches any one of ~ # @ * + % { } < > [ ] | " ^ . anywhere in the name, since find() needs
   * just one occurrence.
   */
  private static final Pattern INVALID_CHARS_PATTERN
      = Pattern.compile("[~#@*+%{}<>\\[\\]|\"^.]");

  public boolean containsIllegals(String toExamine) {
    return INVALID_CHARS_PATTERN.matcher(toExamine).find();
  }
}
