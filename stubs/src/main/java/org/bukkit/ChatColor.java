// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit;

public enum ChatColor {
  /**
   * There are only three colours here; Bukkit's ChatColor has many more.
   */
  GOLD('6'), DARK_RED('4'), RED('c');

  private final char code;

  ChatColor(char code) {
    this.code = code;
  }

  @Override
  public String toString() {
    return "\u00a7" + code;
  }
}
