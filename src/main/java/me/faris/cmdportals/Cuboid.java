package me.faris.cmdportals;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * The box of whole blocks that two corners span, both corners included, in the first corner's world.
 */
public class Cuboid {

	private final World world;
	private final int minX, minY, minZ, maxX, maxY, maxZ;

	public Cuboid(Location first, Location second) {
		this.world = first.getWorld();
		// Flooring before the cast puts -0.5 in block -1; a bare cast rounds toward zero and would
		// give block 0.
		this.minX = (int) Math.floor(Math.min(first.getX(), second.getX()));
		this.minY = (int) Math.floor(Math.min(first.getY(), second.getY()));
		this.minZ = (int) Math.floor(Math.min(first.getZ(), second.getZ()));
		this.maxX = (int) Math.floor(Math.max(first.getX(), second.getX()));
		this.maxY = (int) Math.floor(Math.max(first.getY(), second.getY()));
		this.maxZ = (int) Math.floor(Math.max(first.getZ(), second.getZ()));
	}

	/**
	 * One location per block, in a new list that the caller may add to.
	 */
	public List<Location> getLocations() {
		List<Location> locations = new ArrayList<Location>();

		// Both ends are included, so corners (1, 64, 1) and (2, 65, 3) give 2 * 2 * 3 = 12
		// locations.
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					locations.add(new Location(this.world, x, y, z));
				}
			}
		}

		return locations;
	}

}
