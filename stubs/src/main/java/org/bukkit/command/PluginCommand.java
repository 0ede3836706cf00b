// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.command;

public final class PluginCommand extends Command {
  private CommandExecutor executor;

  public PluginCommand(String name, CommandExecutor executor) {
    super(name);
    this.executor = executor;
  }

  public void setExecutor(CommandExecutor executor) {
    // Null is kept here; Bukkit falls back to the owning plugin.
    this.executor = executor;
  }

  public CommandExecutor getExecutor() {
    return executor;
  }
}
