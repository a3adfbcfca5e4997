// Stand-in for the Minecraft server that hosts the plug-in, in the roles of Bukkit's server, plugin manager,
// services manager and scheduler, and the console that starts it: main() enables the Vault stand-in, loads
// the plug-in from its plugin.yml, ticks 20 times a second and reads each line of standard input as a player
// acting (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.milkbowl.vault.Vault;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private record Handler(Listener listener, Method method) {
    }

    private record Task(long due, Runnable run) {
    }

    private final File pluginsFolder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.server = this;
    }

    public Server getPluginManager() {
        return this;
    }

    public Server getServicesManager() {
        return this;
    }

    // Enables a plug-in under its name, with its data folder in the plugins folder.
    public void enable(JavaPlugin plugin, String name) {
        plugin.server = this;
        plugin.name = name;
        plugin.dataFolder = new File(pluginsFolder, name);
        plugin.enabled = true;
        plugins.put(name, plugin);
        plugin.onEnable();
    }

    // Loads the plug-in whose plugin.yml is on the class path: creates its main class, registers the commands
    // it lists and enables it.
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(command, new PluginCommand());
        }
        enable(plugin, (String) description.get("name"));
        return plugin;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.enabled) {
            // Only the flag and onDisable change here, so the plug-in's listeners and scheduled
            // tasks stay live; Bukkit's disablePlugin also unregisters the plug-in's listeners and
            // cancels its tasks.
            plugin.enabled = false;
            plugin.onDisable();
        }
    }

    public void stop() {
        plugins.values().forEach(this::disablePlugin);
    }

    public <T> void register(Class<T> service, T provider) {
        services.put(service, provider);
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return services.containsKey(service) ? new RegisteredServiceProvider<>(service.cast(services.get(service))) : null;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // getMethods sees only public methods, so a private @EventHandler is never registered
        // here, whereas Bukkit also registers handlers that are not public.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        // Handlers run in registration order with no EventPriority ordering and no ignoreCancelled
        // skip, unlike Bukkit, which honours both.
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException e) {
                    // Any exception from a handler arrives wrapped by invoke and aborts the whole
                    // call here; Bukkit logs a failing handler and goes on to the next one.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public Player join(String name) {
        Player player = new Player(name);
        players.put(player.getUniqueId(), player);
        return player;
    }

    public void quit(Player player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    // Runs a command line, without its slash, as if the sender had typed it.
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long ticks) {
        tasks.add(new Task(currentTick + ticks, task));
    }

    // Runs the task on the next tick.
    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    // Advances the server by that many ticks, running each delayed task when its tick comes.
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            List<Task> due = tasks.stream().filter(task -> task.due <= currentTick).toList();
            tasks.removeAll(due);
            due.forEach(task -> task.run.run());
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server server = new Server(new File("plugins"));
        Vault vault = new Vault();
        server.enable(vault, "Vault");
        server.load();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        Map<String, Player> known = new HashMap<>();
        long holdUntil = 0;
        // One line a tick, on the server thread, so that the plug-in's code never runs on two threads.
        while (true) {
            Thread.sleep(50);
            server.tick(1);
            String line = server.currentTick < holdUntil ? null : lines.poll();
            if (line == null || line.isBlank()) {
                continue;
            }
            String[] words = line.trim().split(" ", 3);
            try {
                Player player = Bukkit.getPlayer(words[0]);
                switch (words[0]) {
                    case "join" -> {
                        player = server.join(words[1]);
                        known.put(words[1], player);
                        vault.depositPlayer(player, Double.parseDouble(words[2]) - vault.getBalance(player));
                    }
                    case "op" -> Bukkit.getPlayer(words[1]).op = true;
                    case "quit" -> server.quit(Bukkit.getPlayer(words[1]));
                    case "balance" -> System.out.println(words[1] + " has " + vault.getBalance(known.get(words[1])));
                    case "wait" -> holdUntil = server.currentTick + Long.parseLong(words[1]);
                    case "stop" -> {
                        server.stop();
                        return;
                    }
                    default -> {
                        if (words[1].startsWith("/")) {
                            player.performCommand(line.substring(line.indexOf('/') + 1));
                        } else if (words[1].equals("click") && player.openInventory != null) {
                            server.callEvent(new InventoryClickEvent(player, Integer.parseInt(words[2])));
                        } else if (words[1].equals("chat")) {
                            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, words[2]);
                            server.callEvent(event);
                            if (!event.cancelled) {
                                Bukkit.broadcastMessage("<" + player.getName() + "> " + words[2]);
                            }
                        } else {
                            System.out.println("Not done: " + line);
                        }
                    }
                }
            } catch (RuntimeException e) {
                System.out.println("Not done: " + line + " (" + e + ")");
            }
        }
    }
}
