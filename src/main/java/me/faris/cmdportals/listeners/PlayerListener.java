/*
 * Runs a portal's configured console commands when a player with the use permission enters a
 * portal block, either by walking or by teleporting. Both handlers look up the destination with
 * getPortal, read that portal's command list from the commands config, and substitute "<player>"
 * with the player's name before dispatching. The plugin's shared teleportingPlayers set marks
 * players whose commands are pending or running, so their moves and teleports are ignored until
 * the name is removed. After walking in, removal waits 30 ticks; after a teleport it happens right
 * after dispatch; with runDelay it follows the delayed run. All exceptions are swallowed silently.
 */
package me.faris.cmdportals.listeners;

import java.util.List;

import me.faris.cmdportals.CommandPortals;
import me.faris.cmdportals.Permissions;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PlayerListener implements Listener {
  private CommandPortals plugin;

  public PlayerListener(final CommandPortals cmdPortals) {
    this.plugin = cmdPortals;
  }

  @EventHandler
  public void onPlayerMove(final PlayerMoveEvent event) {
    try {
      // Adding the name before dispatching also means a teleport caused by one of these commands
      // is skipped here rather than firing the portal again.
      if (event.getPlayer().hasPermission(Permissions.PORTAL_USE) && !this.getPlugin().teleportingPlayers.contains(event.getPlayer().getName())) {
        // Only X or Z block changes count, so jumping or falling inside a portal block does not
        // repeat its commands.
        if (hasMovedHorizontally(event.getFrom(), event.getTo())) {
          final String portalName = this.getPlugin().getPortal(event.getTo());
          // A portal with locations but no commands entry does nothing.
          if (portalName != null && this.getPlugin().getSettings().getCommandsConfig().contains(portalName)) {
            final List<String> commandsToRun = this.getPlugin().getSettings().getCommandsConfig().getStringList(portalName);
            final Server server = event.getPlayer().getServer();
            final String pName = event.getPlayer().getName();
            // A runDelay of zero or less runs the commands immediately on this event.
            if (!(this.getPlugin().getSettings().runDelay > 0)) {
              this.getPlugin().teleportingPlayers.add(pName);
              for (final String commandToRun : commandsToRun) {
                try {
                  // Each command runs as the console; a failing command is ignored and the
                  // remaining ones still run.
                  server.dispatchCommand(server.getConsoleSender(), commandToRun.replaceAll("<player>", pName));
                } catch (final Exception ignored) { }
              }
              // Keeps the player blocked for 30 ticks (1.5 seconds at 20 ticks per second), giving
              // them time to step off the portal before it can fire again.
              event.getPlayer().getServer().getScheduler().scheduleSyncDelayedTask(this.getPlugin(), new Runnable() {
                @Override
                public void run() {
                  PlayerListener.this.getPlugin().teleportingPlayers.remove(pName);
                }
              }, 30L);
            } else {
              this.getPlugin().teleportingPlayers.add(pName);
              // The delay is runDelay times 20 ticks, so a runDelay of 2.5 waits 50 ticks; the
              // player stays in the set for the whole wait.
              event.getPlayer().getServer().getScheduler().scheduleSyncDelayedTask(this.getPlugin(), new Runnable() {
                @Override
                public void run() {
                  for (final String commandToRun : commandsToRun) {
                    try {
                      server.dispatchCommand(server.getConsoleSender(), commandToRun.replaceAll("<player>", pName));
                    } catch (final Exception ignored) { }
                  }
                  // The name is released only after every command has been attempted.
                  PlayerListener.this.getPlugin().teleportingPlayers.remove(pName);
                }
              }, (long)(this.getPlugin().getSettings().runDelay * 20.0));
            }
          }
        }
      }
    } catch (final Exception ignored) { }
  }

  /**
   * ignoreCancelled skips teleports another plugin has cancelled, so they never trigger a portal.
   */
  @EventHandler(ignoreCancelled = true)
  public void onPlayerTeleport(final PlayerTeleportEvent event) {
    try {
      if (event.getPlayer().hasPermission(Permissions.PORTAL_USE) && !this.getPlugin().teleportingPlayers.contains(event.getPlayer().getName())) {
        // Unlike walking, a change in Y alone also counts, so a teleport straight up or down into
        // a portal block triggers it.
        if (hasMovedBlocks(event.getFrom(), event.getTo())) {
          final String portalName = this.getPlugin().getPortal(event.getTo());
          if (portalName != null && this.getPlugin().getSettings().getCommandsConfig().contains(portalName)) {
            final List<String> commandsToRun = this.getPlugin().getSettings().getCommandsConfig().getStringList(portalName);
            final Server server = event.getPlayer().getServer();
            final String pName = event.getPlayer().getName();
            if (!(this.getPlugin().getSettings().runDelay > 0)) {
              this.getPlugin().teleportingPlayers.add(pName);
              for (final String commandToRun : commandsToRun) {
                try {
                  server.dispatchCommand(server.getConsoleSender(), commandToRun.replaceAll("<player>", pName));
                } catch (final Exception ignored) { }
              }
              // No cooldown on this path: the set only shields against teleports fired by the
              // commands themselves during dispatch.
              this.getPlugin().teleportingPlayers.remove(pName);
            } else {
              this.getPlugin().teleportingPlayers.add(pName);
              event.getPlayer().getServer().getScheduler().scheduleSyncDelayedTask(this.getPlugin(), new Runnable() {
                @Override
                public void run() {
                  for (final String commandToRun : commandsToRun) {
                    try {
                      server.dispatchCommand(server.getConsoleSender(), commandToRun.replaceAll("<player>", pName));
                    } catch (final Exception ignored) { }
                  }
                  PlayerListener.this.getPlugin().teleportingPlayers.remove(pName);
                }
              }, (long)(this.getPlugin().getSettings().runDelay * 20.0));
            }
          }
        }
      }
    } catch (final Exception ignored) { }
  }

  /**
   * Compares floored coordinates, i.e. block positions: X moving from 10.2 to 10.9 stays in block
   * 10 and returns false, while 10.9 to 11.1 returns true.
   */
  private boolean hasMovedHorizontally(final Location from, final Location to) {
    if (Math.floor(from.getX()) != Math.floor(to.getX()) || Math.floor(from.getZ()) != Math.floor(to.getZ())) {
      return true;
    }

    return false;
  }

  private boolean hasMovedBlocks(final Location from, final Location to) {
    if (Math.floor(from.getX()) != Math.floor(to.getX()) || Math.floor(from.getY()) != Math.floor(to.getY()) || Math.floor(from.getZ()) != Math.floor(to.getZ())) {
      return true;
    }

    return false;
  }

  private CommandPortals getPlugin() {
    return this.plugin;
  }
}
