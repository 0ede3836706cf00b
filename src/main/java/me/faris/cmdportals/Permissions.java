/*
 * Declares the four permission nodes as static constants and collects them in one list. The main
 * class adds the list to the server on enable and removes it on disable.
 */
package me.faris.cmdportals;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.permissions.Permission;

public class Permissions {

	/**
	 * Must stay declared above the constants: static fields initialize in source order, and
	 * registerPermission would otherwise find this list null.
	 */
	public static List<Permission> registeredPermissions = new ArrayList<Permission>();

	// Commands permissions
	public static Permission PORTAL_CREATE = registerPermission(new Permission("cmdportals.create"));
	public static Permission PORTAL_DELETE = registerPermission(new Permission("cmdportals.delete"));

	public static Permission PORTAL_USE = registerPermission(new Permission("cmdportals.use"));

	public static Permission PORTAL_LIST = registerPermission(new Permission("cmdportals.list"));

	private static Permission registerPermission(Permission permission) {
		if (!registeredPermissions.contains(permission)) {
			registeredPermissions.add(permission);
		}

		return permission;
	}

}
