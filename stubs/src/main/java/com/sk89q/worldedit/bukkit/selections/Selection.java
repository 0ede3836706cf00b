// Stand-in for the WorldEdit API (not its code): only what CommandPortals and the stand-in server call.
package com.sk89q.worldedit.bukkit.selections;

import org.bukkit.Location;

public interface Selection {
  Location getMaximumPoint();

  Location getMinimumPoint();
}
