// Stand-in for a Minecraft server, not a real one: it loads one plug-in by its plugin.yml, takes one action a line
// (join NAME [op], quit NAME, NAME: TEXT, NAME: /COMMAND, /COMMAND, tab NAME: /COMMAND, stop) and prints what is sent.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager, BukkitScheduler {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, OnlinePlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Sender console = new Sender("console", true);
    private final PrintStream out;
    private final JavaPlugin plugin;

    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, Listener listener, Method method) {
    }

    @SuppressWarnings("unchecked")
    public ConsoleServer(File folder, ClassLoader loader, PrintStream out) throws Exception {
        this.out = out;
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, ?>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(command -> commands.put(command, new PluginCommand(command)));
        ((Map<String, Map<String, ?>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, entry) -> permissionDefaults.put(permission, String.valueOf(entry.get("default"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        onMain(plugin::onEnable);
    }

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, ConsoleServer.class.getClassLoader());
        ConsoleServer server = new ConsoleServer(new File("."), loader, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
        System.exit(0);
    }

    public void handle(String line) {
        boolean tab = line.startsWith("tab ");
        String[] words = line.split(" ");
        if (line.startsWith("join ")) {
            OnlinePlayer player = new OnlinePlayer(words[1], words.length > 2 && words[2].equals("op"));
            online.put(player.getName(), player);
            onMain(() -> callEvent(new PlayerJoinEvent(player)));
            return;
        }
        if (line.startsWith("quit ") && online.containsKey(words[1])) {
            OnlinePlayer player = online.remove(words[1]);
            onMain(() -> callEvent(new PlayerQuitEvent(player)));
            player.online = false;
            return;
        }
        String text = tab ? line.substring(4) : line;
        CommandSender sender = console;
        int colon = text.indexOf(": ");
        if (!text.startsWith("/")) {
            sender = colon < 0 ? null : online.get(text.substring(0, colon));
            text = colon < 0 ? text : text.substring(colon + 2);
        }
        if (sender == null) {
            console.sendMessage("No such player or action: " + line);
        } else if (text.startsWith("/")) {
            dispatch(sender, text.substring(1), tab);
        } else {
            chat((OnlinePlayer) sender, text);
        }
    }

    public void stop() {
        onMain(plugin::onDisable);
        timers.shutdownNow();
        mainThread.shutdown();
        asyncPool.shutdown();
    }

    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        onMain(() -> {
            if (tab) {
                // Only the completer set on the command is asked; Bukkit falls back to the
                // executor when it is a TabCompleter, and to online player names when nothing
                // answers.
                out.println(String.join(" ", command.getTabCompleter().onTabComplete(sender, command, words[0], args)));
            } else {
                command.getExecutor().onCommand(sender, command, words[0], args);
            }
        });
    }

    private void chat(OnlinePlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message, new LinkedHashSet<>(online.values()));
        callEvent(event);
        if (!event.isCancelled()) {
            event.getRecipients().forEach(recipient -> recipient.sendMessage("<" + player.getName() + "> " + message));
        }
    }

    private void callEvent(Event event) {
        for (Handler handler : handlers.stream().sorted(Comparator.comparing(Handler::priority)).toList()) {
            if (!handler.type().isInstance(event)
                    || handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException ex) {
                System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.listener());
                ex.printStackTrace();
            }
        }
    }

    private void onMain(Runnable task) {
        try {
            mainThread.submit(logged(task)).get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        };
    }

    private static BukkitTask cancellable(Future<?> future) {
        return () -> future.cancel(false);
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
    public void registerEvents(Listener listener, JavaPlugin owner) {
        // Only public methods are scanned; Bukkit also registers non-public @EventHandler methods
        // declared on the listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(method.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled(), listener, method));
            }
        }
    }

    @Override
    public BukkitTask runTask(JavaPlugin owner, Runnable task) {
        return cancellable(mainThread.submit(logged(task)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(JavaPlugin owner, Runnable task) {
        return cancellable(asyncPool.submit(logged(task)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin owner, Runnable task, long delay, long period) {
        return cancellable(timers.scheduleAtFixedRate(() -> asyncPool.execute(logged(task)), delay * 50, period * 50, TimeUnit.MILLISECONDS));
    }

    private class Sender implements CommandSender {
        private final String name;
        private final boolean op;

        Sender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message.replaceAll("\u00A7.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Ops get every permission here, even ones declared with default false, and others get
            // only those declared with default true; Bukkit denies default-false permissions to
            // ops and also honours the "not op" default.
            return op || "true".equals(permissionDefaults.get(permission));
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private class OnlinePlayer extends Sender implements Player {
        private volatile boolean online = true;

        OnlinePlayer(String name, boolean op) {
            super(name, op);
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isOnline() {
            return online;
        }
    }
}
