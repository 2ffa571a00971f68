// Stand-in for the Bukkit server: a short console server that loads one plugin jar the way a
// Bukkit server does and lets a person drive it by typing lines. Not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Usage: java -jar bukkit-standin.jar PLUGIN.jar, in the server's working directory. Console
 * lines: join NAME | perm NAME PERMISSION | chat NAME MESSAGE | cmd NAME|console COMMAND |
 * tab NAME|console COMMAND (completes the last word) | stop.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final String HELP = "Lines: join <name> | perm <name> <permission> | chat <name> <message>"
            + " | cmd <name|console> <command> | tab <name|console> <command> | stop";
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    // One chat thread, as each player's lines arrive in order on their connection's thread.
    private final ExecutorService chat = Executors.newSingleThreadExecutor(r -> new Thread(r, "Chat thread"));
    private final Map<Integer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextTaskId = new AtomicInteger(1);
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Sender console = new Sender("CONSOLE");
    private JavaPlugin plugin;

    private record Handler(EventPriority priority, Listener listener, Method method) {
    }

    /** The console and the base of players: prints each message it receives. */
    private static class Sender implements CommandSender {
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private final class StandInPlayer extends Sender implements Player, World {
        private final Set<String> permissions = ConcurrentHashMap.newKeySet();

        StandInPlayer(String name) {
            super(name);
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + getName() + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only permissions granted by a perm line count here. Bukkit also grants a permission
            // the player does not hold explicitly when its declared default covers the player.
            return permissions.contains(permission);
        }

        /** Offline-mode id: the same name always gets the same UUID. */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
        }

        /** Every player stands in the one world, named "world". */
        @Override
        public World getWorld() {
            return () -> "world";
        }

        @Override
        public void kickPlayer(String message) {
            players.remove(this);
            System.out.println("[kick " + getName() + "] " + message);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        if (args.length != 1) {
            System.out.println("Usage: java -jar bukkit-standin.jar <plugin.jar>");
            System.exit(2);
        }
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        ConsoleHandler handler = new ConsoleHandler() {
            {
                setOutputStream(System.out);
                setFormatter(new Formatter() {
                    @Override
                    public String format(LogRecord r) {
                        String text = "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + formatMessage(r) + System.lineSeparator();
                        if (r.getThrown() != null) {
                            java.io.StringWriter trace = new java.io.StringWriter();
                            r.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                            text += trace;
                        }
                        return text;
                    }
                });
            }

            @Override
            public void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        root.addHandler(handler);
        StandInServer server = new StandInServer();
        server.enable(new File(args[0]));
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String typed = line.startsWith("tab ") ? line : line.trim();
            server.main.submit(() -> server.handle(typed)).get();
        }
        // Only onDisable runs at stop. Bukkit then also cancels the plugin's remaining scheduled
        // tasks; here they are left until System.exit ends the process.
        server.main.submit(() -> server.plugin.onDisable()).get();
        System.out.println("[stop] server stopped");
        System.exit(0);
    }

    /** Reads plugin.yml, creates the main class in its own class loader and enables it. */
    @SuppressWarnings("unchecked")
    private void enable(File jar) throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, props) -> commands.put(command.toLowerCase(),
                new PluginCommand(command, props == null ? null : (String) props.get("usage"))));
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File("plugins", name), commands);
        main.submit(() -> plugin.onEnable()).get();
    }

    private void handle(String line) {
        String[] words = line.split(" ", 3);
        StandInPlayer player = words.length > 1 ? player(words[1]) : null;
        boolean full = words.length == 3;
        switch (words[0]) {
            case "join" -> {
                if (words.length == 2 && player == null) {
                    players.add(new StandInPlayer(words[1]));
                    System.out.println("[join] " + words[1]);
                    return;
                }
            }
            case "perm" -> {
                if (full && player != null) {
                    player.permissions.add(words[2]);
                    return;
                }
            }
            case "chat" -> {
                if (full && player != null) {
                    chat.execute(() -> chat(player, words[2]));
                    return;
                }
            }
            case "cmd", "tab" -> {
                CommandSender sender = "console".equals(words.length > 1 ? words[1] : "") ? console : player;
                if (full && sender != null) {
                    if (words[0].equals("cmd")) {
                        run(sender, words[2]);
                    } else {
                        complete(sender, words[2]);
                    }
                    return;
                }
            }
            default -> {
            }
        }
        System.out.println(words.length > 1 && player == null && !"join".equals(words[0]) ? "No player " + words[1] + " is online." : HELP);
    }

    private StandInPlayer player(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Runs on an async thread, like a real chat line; the line is broadcast unless cancelled. */
    private void chat(StandInPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        for (Handler handler : handlers) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (Exception e) {
                System.out.println("[error] chat handler failed: " + e.getCause());
                e.getCause().printStackTrace(System.out);
            }
        }
        if (!event.isCancelled()) {
            String line = "<" + player.getName() + "> " + message;
            // The line goes in a fixed "<name> message" form to every online player and the
            // console. Bukkit formats it with the event's format and sends it to the event's
            // recipient set, which this stub event lacks.
            players.forEach(p -> p.sendMessage(line));
            console.sendMessage(line);
        }
    }

    private boolean run(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        boolean done;
        try {
            done = command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        // As the server does: a command that returns false shows its usage from plugin.yml.
        if (!done && command.getUsage() != null) {
            for (String usage : command.getUsage().replace("<command>", words[0]).split("\n")) {
                sender.sendMessage(usage);
            }
        }
        return done;
    }

    /** Prints the completions of the last word; a trailing space completes an empty word. */
    private void complete(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        List<String> options = command == null || command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        System.out.println("[tab] " + (options == null ? players.stream().map(Player::getName).toList() : options));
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
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        System.out.println("[dispatch " + sender.getName() + "] " + commandLine);
        return run(sender, commandLine);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Only handlers that take exactly AsyncPlayerChatEvent are kept, unlike Bukkit, which
            // registers handlers for any event type. getMethods also finds only public methods,
            // where Bukkit also picks up non-public handlers declared in the listener class.
            if (annotation != null && Arrays.equals(method.getParameterTypes(), new Class<?>[] {AsyncPlayerChatEvent.class})) {
                handlers.add(new Handler(annotation.priority(), listener, method));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin owner, Runnable task, long delay, long period) {
        int id = nextTaskId.getAndIncrement();
        // Ticks become 50 ms of wall time. A task that throws stops repeating without a message,
        // because ScheduledExecutorService suppresses later runs; Bukkit logs the exception and
        // keeps repeating the task.
        tasks.put(id, main.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS));
        System.out.println("[scheduler] task " + id + " repeats every " + period + " ticks");
        return id;
    }

    @Override
    public void cancelTask(int taskId) {
        ScheduledFuture<?> task = tasks.remove(taskId);
        if (task != null) {
            task.cancel(false);
            System.out.println("[scheduler] task " + taskId + " cancelled");
        }
    }

    @Override
    public void runTask(Plugin owner, Runnable task) {
        main.execute(task);
    }

    @Override
    public void runTaskAsynchronously(Plugin owner, Runnable task) {
        async.execute(task);
    }
}
