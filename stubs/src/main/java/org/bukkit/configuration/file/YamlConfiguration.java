// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
  @Override
  public String saveToString() {
    StringBuilder text = new StringBuilder();
    if (options().header != null && options().copyHeader) {
      for (String line : options().header.split("\n")) {
        text.append("# ").append(line).append("\n");
      }
    }
    Map<String, Object> all = new LinkedHashMap<String, Object>(values);
    if (options().copyDefaults) {
      for (Map.Entry<String, Object> entry : defaults.entrySet()) {
        if (!all.containsKey(entry.getKey())) {
          all.put(entry.getKey(), entry.getValue());
        }
      }
    }
    if (!all.isEmpty()) {
      DumperOptions dumperOptions = new DumperOptions();
      dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
      text.append(new Yaml(dumperOptions).dump(all));
    }
    return text.toString();
  }

  /** Empty when the file is missing or is not YAML. */
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration config = new YamlConfiguration();
    if (file.isFile()) {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        Object loaded = new Yaml().load(in);
        if (loaded instanceof Map) {
          for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) {
            // Nested maps stay plain Map values here, where Bukkit turns them into configuration
            // sections.
            config.set(String.valueOf(entry.getKey()), entry.getValue());
          }
        }
      } catch (Exception ex) {
        // Printed to standard error, where Bukkit logs it at severe level.
        System.err.println("Cannot load " + file + ": " + ex);
      }
    }
    return config;
  }
}
