// Stand-in for the Bukkit API (not its code): only what CommandPortals and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Top-level keys only: the project keeps no nested sections. */
public abstract class FileConfiguration {
  final Map<String, Object> values = new LinkedHashMap<String, Object>();
  final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
  private final FileConfigurationOptions options = new FileConfigurationOptions();

  public FileConfigurationOptions options() {
    return options;
  }

  public void addDefault(String path, Object value) {
    defaults.put(path, value);
  }

  private Object get(String path) {
    return values.containsKey(path) ? values.get(path) : defaults.get(path);
  }

  public double getDouble(String path) {
    Object value = get(path);
    return value instanceof Number ? ((Number) value).doubleValue() : 0;
  }

  public boolean getBoolean(String path) {
    return Boolean.TRUE.equals(get(path));
  }

  public String getString(String path, String def) {
    Object value = get(path);
    return value != null ? value.toString() : def;
  }

  public Map<String, Object> getValues(boolean deep) {
    // Ignores deep and leaves defaults out, while Bukkit also returns the defaults when
    // copyDefaults is on.
    return new LinkedHashMap<String, Object>(values);
  }

  public void set(String path, Object value) {
    if (value == null) {
      values.remove(path);
    } else {
      values.put(path, value);
    }
  }

  public boolean contains(String path) {
    return get(path) != null;
  }

  public List<String> getStringList(String path) {
    List<String> list = new ArrayList<String>();
    Object value = get(path);
    if (value instanceof List) {
      for (Object item : (List<?>) value) {
        // Bukkit keeps only strings and primitive wrappers; this stub also turns other non-null
        // items into strings.
        if (item != null) {
          list.add(String.valueOf(item));
        }
      }
    }
    return list;
  }

  public abstract String saveToString();

  public void save(File file) throws IOException {
    file.getAbsoluteFile().getParentFile().mkdirs();
    Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
  }
}
