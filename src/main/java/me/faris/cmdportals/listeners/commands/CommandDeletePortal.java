/*
 * Handles /delcmdportal <portal>: with the delete permission and exactly one argument, removes the
 * portal from the portals config, the commands config and the plugin's portalLocations map, saving
 * each config at once. Unlike adding, the console may run it.
 */
package me.faris.cmdportals.listeners.commands;

import me.faris.cmdportals.CommandPortals;
import me.faris.cmdportals.Permissions;
import me.faris.cmdportals.listeners.CommandBase;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class CommandDeletePortal extends CommandBase {
  public CommandDeletePortal(final CommandPortals cmdPortals) {
    super(cmdPortals);
  }

  @Override
  protected boolean onCommand(final CommandSender sender, final String command, final String[] args) {
    if (command.equalsIgnoreCase("delcmdportal")) {
      if (sender.hasPermission(Permissions.PORTAL_DELETE)) {
        // Any other argument count shows the version and usage lines instead.
        if (args.length == 1) {
          final String portalName = args[0];
          // Existence is judged only by the in-memory map, so a name present only in the config
          // files is reported as missing.
          if (this.getPlugin().portalLocations.containsKey(portalName)) {
            this.getPlugin().getSettings().getPortalsConfig().set(portalName, null);
            this.getPlugin().getSettings().savePortalsConfig();

            this.getPlugin().getSettings().getCommandsConfig().set(portalName, null);
            this.getPlugin().getSettings().saveCommandsConfig();

            this.getPlugin().portalLocations.remove(portalName);
            sender.sendMessage(ChatColor.GOLD + "You have deleted the command portal '" + portalName + "'.");
          } else {
            sender.sendMessage(ChatColor.RED + "A command portal with that name does not exist.");
          }
        } else {
          sender.sendMessage(ChatColor.GOLD + "CommandPortals v" + this.getPlugin().getVersion() + " by " + ChatColor.RED + "ExampleDev");
          sender.sendMessage(ChatColor.GOLD + "Usage: " + ChatColor.DARK_RED + "/" + command.toLowerCase() + " <portal>");
        }
      } else {
        sendNoAccessMessage(sender);
      }

      return true;
    }

    // False only for other command names, so Bukkit shows their usage text.
    return false;
  }
}
