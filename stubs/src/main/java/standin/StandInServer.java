// Stand-in for a Bukkit server (not its code): it loads plugins/*.jar, ticks 20 times a second and takes
// console lines from standard input, as README.md describes.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Acts as the Bukkit server, plugin manager, scheduler and console for loaded plugins in one
 * object, but does much less than Bukkit, above all in how it hands out task ids, checks
 * permissions and registers listeners.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {
  private final File folder;
  private final PrintStream out;
  private final Map<String, World> worlds = new HashMap<String, World>();
  private final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
  private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
  private final Map<String, Permission> permissions = new HashMap<String, Permission>();
  private final List<SimpleEntry<Listener, Method>> handlers = new ArrayList<SimpleEntry<Listener, Method>>();
  private final Map<String, StandInPlayer> players = new HashMap<String, StandInPlayer>();
  private final List<Task> tasks = new ArrayList<Task>();
  private long currentTick;
  private boolean running = true;

  public StandInServer(File folder, PrintStream out) {
    this.folder = folder;
    this.out = out;
    for (final String name : new String[] {"world", "world_nether", "world_the_end"}) {
      worlds.put(name, () -> name);
    }
    Bukkit.setServer(this);
    WorldEditPlugin worldEdit = new WorldEditPlugin();
    register(worldEdit, new PluginDescriptionFile("WorldEdit", "6"), null, Arrays.asList("/pos1", "/pos2"), worldEdit);
  }

  /** Loads a plugin from its jar, or from a folder of classes, by its plugin.yml. */
  public void load(File file) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
          Class<?> loaded = findLoadedClass(name);
          try {
            return loaded != null ? loaded : findClass(name);
          } catch (ClassNotFoundException ex) {
            return super.loadClass(name, resolve);
          }
        }
      }
    };
    Map<String, Object> yml;
    try (InputStream in = loader.findResource("plugin.yml").openStream()) {
      yml = new Yaml().load(in);
    }
    JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).newInstance();
    register(plugin, new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version"))), file,
        ((Map<?, ?>) yml.get("commands")).keySet(), null);
  }

  private void register(JavaPlugin plugin, final PluginDescriptionFile description, File file, Collection<?> names,
      CommandExecutor executor) {
    Map<String, PluginCommand> own = new HashMap<String, PluginCommand>();
    for (Object name : names) {
      own.put(String.valueOf(name), new PluginCommand(String.valueOf(name), executor));
    }
    commands.putAll(own);
    plugin.init(this, description, file, new File(folder, "plugins/" + description.getName()), own);
    plugin.getLogger().setUseParentHandlers(false);
    plugin.getLogger().addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        out.println("[" + description.getName() + "] " + record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    plugins.put(description.getName(), plugin);
  }

  public void enable() {
    for (JavaPlugin plugin : plugins.values()) {
      plugin.onEnable();
    }
  }

  public void stop() {
    running = false;
    for (JavaPlugin plugin : plugins.values()) {
      plugin.onDisable();
    }
  }

  /** Runs the tasks that are due at the next tick. */
  public void tick() {
    currentTick++;
    for (Task task : new ArrayList<Task>(tasks)) {
      if (task.due <= currentTick && tasks.contains(task)) {
        if (task.period > 0) {
          task.due += task.period;
        } else {
          tasks.remove(task);
        }
        task.runnable.run();
      }
    }
  }

  @Override
  public boolean dispatchCommand(CommandSender sender, String commandLine) {
    String[] words = commandLine.trim().split(" +");
    String[] args = Arrays.copyOfRange(words, 1, words.length);
    String rest = commandLine.trim().substring(words[0].length()).trim();
    PluginCommand command = commands.get(words[0].toLowerCase());
    if (command != null) {
      // Bukkit's PluginCommand tests the command's permission and sends its usage message when the
      // executor returns false; here the executor is called directly, with no permission test, and
      // a false result is only passed back.
      return command.getExecutor().onCommand(sender, command, words[0], args);
    }
    if (words[0].equals("join")) {
      players.put(args[0], new StandInPlayer(args[0], new Location(getWorld(args.length > 1 ? args[1] : "world"), 0.5, 64, 0.5)));
      out.println(args[0] + " joined the game.");
    } else if (words[0].equals("op")) {
      players.get(args[0]).op = true;
      out.println("Made " + args[0] + " a server operator.");
    } else if (words[0].equals("chat")) {
      String text = rest.substring(args[0].length()).trim();
      if (text.startsWith("/")) {
        dispatchCommand(players.get(args[0]), text.substring(1));
      } else {
        out.println("<" + args[0] + "> " + text);
      }
    } else if (words[0].equals("move") || words[0].equals("tp")) {
      StandInPlayer player = players.get(args[0]);
      player.moveTo(new Location(player.location.getWorld(), Double.parseDouble(args[1]), Double.parseDouble(args[2]),
          Double.parseDouble(args[3])), words[0].equals("tp"));
    } else if (words[0].equals("say")) {
      out.println("[Server] " + rest);
    } else if (words[0].equals("stop")) {
      stop();
    } else {
      sender.sendMessage("Unknown command.");
      return false;
    }
    return true;
  }

  private void callEvent(PlayerMoveEvent event) {
    for (SimpleEntry<Listener, Method> handler : new ArrayList<SimpleEntry<Listener, Method>>(handlers)) {
      if (handler.getValue().getParameterTypes()[0] == event.getClass()) {
        try {
          handler.getValue().invoke(handler.getKey(), event);
        } catch (Exception ex) {
          out.println("Could not pass " + event.getClass().getSimpleName() + ": " + ex);
        }
      }
    }
  }

  @Override
  public PluginManager getPluginManager() {
    return this;
  }

  @Override
  public BukkitScheduler getScheduler() {
    return this;
  }

  @Override
  public ConsoleCommandSender getConsoleSender() {
    return this;
  }

  @Override
  public File getUpdateFolderFile() {
    return new File(folder, "plugins/update");
  }

  @Override
  public World getWorld(String name) {
    return worlds.get(name);
  }

  @Override
  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  @Override
  public void registerEvents(Listener listener, Plugin plugin) {
    // Unlike Bukkit, which also looks at a listener's declared methods, only public methods are
    // found here, and handler priority, ignoreCancelled and the plugin argument are ignored, so
    // handlers run in the order they were registered.
    for (Method method : listener.getClass().getMethods()) {
      if (method.isAnnotationPresent(EventHandler.class)) {
        handlers.add(new SimpleEntry<Listener, Method>(listener, method));
      }
    }
  }

  @Override
  public void addPermission(Permission permission) {
    if (permissions.containsKey(permission.getName())) {
      throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
    }
    permissions.put(permission.getName(), permission);
  }

  @Override
  public void removePermission(Permission permission) {
    permissions.remove(permission.getName());
  }

  @Override
  public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
    tasks.add(new Task(plugin, task, currentTick + delay, period));
    // Bukkit gives each task its own increasing id, but here the id is the list size, so after
    // cancelTasks the same id can be handed out again and it names no single task.
    return tasks.size();
  }

  @Override
  public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
    return scheduleSyncRepeatingTask(plugin, task, delay, 0);
  }

  @Override
  public void cancelTasks(Plugin plugin) {
    for (Task task : new ArrayList<Task>(tasks)) {
      if (task.plugin == plugin) {
        tasks.remove(task);
      }
    }
  }

  /** The console: it has every permission. */
  @Override
  public void sendMessage(String message) {
    out.println(message.replaceAll("\u00a7.", ""));
  }

  @Override
  public boolean hasPermission(Permission permission) {
    return true;
  }

  private static class Task {
    final Plugin plugin;
    final Runnable runnable;
    long due;
    final long period;

    Task(Plugin plugin, Runnable runnable, long due, long period) {
      this.plugin = plugin;
      this.runnable = runnable;
      this.due = due;
      this.period = period;
    }
  }

  /** A player: a new Permission belongs to ops, so it has them all once opped. */
  private class StandInPlayer implements Player {
    private final String name;
    private Location location;
    private boolean op;

    StandInPlayer(String name, Location location) {
      this.name = name;
      this.location = location;
    }

    /** A teleport that a handler makes on the way sticks. */
    void moveTo(Location to, boolean teleport) {
      Location from = location;
      callEvent(teleport ? new PlayerTeleportEvent(this, from, to) : new PlayerMoveEvent(this, from, to));
      if (location == from) {
        location = to;
      }
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Location getLocation() {
      return location;
    }

    @Override
    public Server getServer() {
      return StandInServer.this;
    }

    @Override
    public void sendMessage(String message) {
      out.println("[" + name + "] " + message.replaceAll("\u00a7.", ""));
    }

    @Override
    public boolean hasPermission(Permission permission) {
      // Bukkit settles an unset permission by its default, so one that defaults to true or to
      // non-ops holds for any player there; this ignores the default and answers only by op
      // status.
      return op;
    }
  }

  /** Started in a server folder that has plugins/: loads and enables each plugins/*.jar, then runs. */
  public static void main(String[] args) throws Exception {
    final StandInServer server = new StandInServer(new File("."), System.out);
    File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
    for (File jar : jars != null ? jars : new File[0]) {
      server.load(jar);
    }
    server.enable();
    final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          lines.add(line);
        }
      } catch (Exception ex) {
        System.out.println("Could not read the console: " + ex);
      }
      lines.add("stop");
    });
    reader.setDaemon(true);
    reader.start();
    while (server.running) {
      long next = System.currentTimeMillis() + 50;
      for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
        try {
          if (!line.trim().isEmpty()) {
            server.dispatchCommand(server, line);
          }
        } catch (RuntimeException ex) {
          System.out.println("Could not run '" + line + "': " + ex);
        }
      }
      server.tick();
      Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
    }
  }
}
