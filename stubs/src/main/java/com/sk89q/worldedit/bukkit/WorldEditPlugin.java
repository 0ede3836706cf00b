// Stand-in for the WorldEdit API (not its code): only what CommandPortals and the stand-in server call.
package com.sk89q.worldedit.bukkit;

import java.util.HashMap;
import java.util.Map;

import com.sk89q.worldedit.bukkit.selections.CuboidSelection;
import com.sk89q.worldedit.bukkit.selections.Selection;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps each player's two corners, set by the commands /pos1 and /pos2 (typed //pos1, //pos2). */
public class WorldEditPlugin extends JavaPlugin implements CommandExecutor {
  private final Map<String, Location[]> corners = new HashMap<String, Location[]>();

  public Selection getSelection(Player player) {
    Location[] corner = corners.get(player.getName());
    if (corner == null || corner[0] == null || corner[1] == null) {
      return null;
    }
    return new CuboidSelection(corner[0].getWorld(), corner[0], corner[1]);
  }

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // This stub casts every sender to Player, so a console sender throws ClassCastException, where
    // WorldEdit answers non-players with a message.
    Player player = (Player) sender;
    Location at = player.getLocation();
    Location block = new Location(at.getWorld(), Math.floor(at.getX()), Math.floor(at.getY()), Math.floor(at.getZ()));
    if (!corners.containsKey(player.getName())) {
      corners.put(player.getName(), new Location[2]);
    }
    int index = command.getName().equals("/pos1") ? 0 : 1;
    corners.get(player.getName())[index] = block;
    sender.sendMessage((index == 0 ? "First" : "Second") + " position set to (" + (int) block.getX() + ", "
        + (int) block.getY() + ", " + (int) block.getZ() + ").");
    return true;
  }
}
