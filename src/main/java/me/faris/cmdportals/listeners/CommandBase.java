/*
 * Adapts Bukkit's command callback to a simpler abstract handler. The public onCommand takes the
 * label, or the command's registered name when the label is unusable, and passes it with the
 * arguments to the subclass's onCommand. Any exception thrown there becomes a red error message
 * for the sender. Helpers give subclasses the plugin, the sending player and a standard no-access
 * reply.
 */
package me.faris.cmdportals.listeners;

import me.faris.cmdportals.CommandPortals;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public abstract class CommandBase implements CommandExecutor {
  private CommandPortals plugin;
  public CommandBase(final CommandPortals cmdPortals) {
    this.plugin = cmdPortals;
  }

  public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
    try {
      return onCommand(sender, (label != null && label != "") ? label : cmd.getName(), args);
    } catch (final Exception ex) {
      sender.sendMessage(ChatColor.RED + "An error has occured.");
    }
    // Returning true after a caught exception stops Bukkit from also printing the command's usage
    // text.
    return true;
  }

  protected abstract boolean onCommand(final CommandSender sender, final String command, final String[] args);

  protected CommandPortals getPlugin() {
    return this.plugin;
  }

  /**
   * getPlayer returns null for every sender that isConsole reports as console, so callers must
   * check isConsole first.
   */
  protected Player getPlayer(final CommandSender sender) {
    if (!isConsole(sender)) {
      return (Player)sender;
    } else {
      return null;
    }
  }

  protected boolean isConsole(final CommandSender sender) {
    // Any non-Player sender counts as console, including command blocks and remote consoles.
    return !(sender instanceof Player);
  }

  protected void sendNoAccessMessage(final CommandSender sender) {
    sender.sendMessage(ChatColor.DARK_RED + "You do not have access to that command.");
  }
}
