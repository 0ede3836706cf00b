/*
 * Handles /listcmdportals: a sender with the list permission gets the count and names of portals
 * held in the plugin's in-memory portalLocations map, one per line, or a notice when there are
 * none.
 */
package me.faris.cmdportals.listeners.commands;

import java.util.ArrayList;
import java.util.List;

import me.faris.cmdportals.CommandPortals;
import me.faris.cmdportals.Permissions;
import me.faris.cmdportals.listeners.CommandBase;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class CommandListPortals extends CommandBase {
  public CommandListPortals(final CommandPortals cmdPortals) {
    super(cmdPortals);
  }

  @Override
  protected boolean onCommand(final CommandSender sender, final String command, final String[] args) {
    if (command.equalsIgnoreCase("listcmdportals")) {
      if (sender.hasPermission(Permissions.PORTAL_LIST)) {
        // Copying the keys gives the count and the loop the same snapshot; the order is whatever
        // the map's key set yields.
        final List<String> portalList = new ArrayList<String>(this.getPlugin().portalLocations.keySet());
        sender.sendMessage(ChatColor.GOLD + "Command portals (" + ChatColor.DARK_RED + portalList.size() + ChatColor.GOLD + "):");
        if (!portalList.isEmpty()) {
          for (String commandPortal : portalList) {
            sender.sendMessage(ChatColor.RED + commandPortal);
          }
        } else {
          sender.sendMessage(ChatColor.GOLD + "There are no command portals.");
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
