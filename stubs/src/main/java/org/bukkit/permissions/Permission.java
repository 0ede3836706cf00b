// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.permissions;

public class Permission {
  private final String name;

  public Permission(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
