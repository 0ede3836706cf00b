// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
  String header;
  boolean copyHeader, copyDefaults;

  public FileConfigurationOptions header(String header) {
    this.header = header;
    return this;
  }

  public FileConfigurationOptions copyHeader(boolean copyHeader) {
    this.copyHeader = copyHeader;
    return this;
  }

  public FileConfigurationOptions copyDefaults(boolean copyDefaults) {
    this.copyDefaults = copyDefaults;
    return this;
  }
}
