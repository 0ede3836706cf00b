// Stand-in for the WorldEdit API (not its code): only what CommandPortals and the stand-in server call.
package com.sk89q.worldedit.bukkit.selections;

import org.bukkit.Location;
import org.bukkit.World;

public class CuboidSelection implements Selection {
  private final Location minimum, maximum;

  public CuboidSelection(World world, Location first, Location second) {
    minimum = new Location(world, Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
        Math.min(first.getZ(), second.getZ()));
    maximum = new Location(world, Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()),
        Math.max(first.getZ(), second.getZ()));
  }

  public Location getMaximumPoint() {
    return maximum;
  }

  public Location getMinimumPoint() {
    return minimum;
  }
}
