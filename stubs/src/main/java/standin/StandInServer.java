/*
 * Stand-in of a Paper server: loads one plug-in as a server does (paper-plugin.yml, bootstrapper,
 * registry and tag events, onEnable, then the COMMANDS event), keeps players, ops and permissions
 * from the descriptor's defaults, calls @EventHandler methods, runs entity tasks on the next tick,
 * dispatches commands, holds the dialog registry and its tags, and offers Vault with an in-memory
 * economy. Everything it prints is collected for the console.
 */
package standin;

import com.google.gson.JsonObject;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.event.RegistryComposeEvent;
import io.papermc.paper.registry.tag.TagKey;
import io.papermc.paper.tag.PostFlattenTagRegistrar;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class StandInServer implements Server, PluginManager, ServicesManager, UnsafeValues {
    /** The packages a 1.21.6 server lacks: the Paper dialog API arrived in 1.21.7. */
    private static final List<String> DIALOG_API = List.of("io.papermc.paper.dialog.", "io.papermc.paper.registry.data.dialog.");

    private record Registered(Plugin plugin, Listener listener, Method method) {
    }

    private record Source(CommandSender getSender, Entity getExecutor) implements CommandSourceStack {
    }

    private final Path root;
    private final boolean legacy;
    private final StringBuilder output = new StringBuilder();
    private final Map<String, CraftPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, String> permissions = new HashMap<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registered> listeners = new ArrayList<>();
    private final List<EventType.Handler> handlers = new ArrayList<>();
    private final Map<String, BasicCommand> commands = new LinkedHashMap<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final Map<TypedKey, PaperDialog> dialogs = new LinkedHashMap<>();
    private final Map<TagKey, Set<TypedKey>> tags = new HashMap<>();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public StandInServer(Path root, boolean legacy) {
        this.root = root;
        this.legacy = legacy;
        Bukkit.setServer(this);
        Logger logger = Logger.getLogger("");
        for (Handler old : logger.getHandlers()) logger.removeHandler(old);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + new SimpleFormatter().formatMessage(record));
                for (Throwable t = record.getThrown(); t != null; t = t.getCause()) print("    " + t);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugins.put("Vault", new Plugin() {
            @Override
            public String getName() {
                return "Vault";
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        });
    }

    public synchronized void print(String line) {
        output.append(line).append('\n');
    }

    /** Everything printed since the last call. */
    public synchronized String drain() {
        String text = output.toString();
        output.setLength(0);
        return text;
    }

    public CommandSender console() {
        return console;
    }

    public MemoryEconomy economy() {
        return economy;
    }

    /** Loads a plug-in from its jar or classes folder and enables it. */
    public void load(Path source) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(source.toUri().toURL(), getClass().getClassLoader(),
                legacy ? DIALOG_API : List.of());
        loaders.add(loader);
        Map<String, Object> descriptor;
        try (InputStream in = loader.getResourceAsStream("paper-plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No paper-plugin.yml in " + source);
            descriptor = new Yaml().load(in);
        }
        String name = (String) descriptor.get("name");
        Map<String, Map<String, Object>> nodes = (Map) descriptor.getOrDefault("permissions", Map.of());
        nodes.forEach((node, settings) -> permissions.put(node, String.valueOf(settings.get("default"))));
        Path data = root.resolve("plugins").resolve(name);
        LifecycleEventManager manager = configuration -> handlers.add((EventType.Handler) configuration);
        if (descriptor.get("bootstrapper") instanceof String bootstrapper) {
            BootstrapContext context = new BootstrapContext() {
                @Override
                public LifecycleEventManager<BootstrapContext> getLifecycleManager() {
                    return manager;
                }

                @Override
                public Path getDataDirectory() {
                    return data;
                }

                @Override
                public ComponentLogger getLogger() {
                    return ComponentLogger.logger(name);
                }
            };
            ((PluginBootstrap) loader.loadClass(bootstrapper).getDeclaredConstructor().newInstance()).bootstrap(context);
        }
        fire("compose/minecraft:dialog", (RegistryComposeEvent) () -> (key, value) -> {
            PaperDialog dialog = new PaperDialog();
            ((Consumer) value).accept(dialog);
            dialogs.put(key, dialog);
        });
        fire("tags/minecraft:dialog", (ReloadableRegistrarEvent) () -> (PostFlattenTagRegistrar) (tag, values) ->
                tags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(values));
        JavaPlugin plugin = loader.create((String) descriptor.get("main"), this, name, data.toFile(), manager);
        plugins.put(name, plugin);
        try {
            PluginClassLoader.setEnabled(plugin, true);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, e);
            disablePlugin(plugin);
        }
        if (plugin.isEnabled()) fire("commands", (ReloadableRegistrarEvent<Commands>) () -> (label, description, aliases, command) -> {
            Set<String> labels = new LinkedHashSet<>();
            labels.add(label);
            labels.addAll(aliases);
            labels.forEach(l -> commands.put(l.toLowerCase(Locale.ROOT), command));
            return labels;
        });
    }

    private void fire(String type, LifecycleEvent event) {
        for (EventType.Handler handler : List.copyOf(handlers)) if (handler.type().equals(type)) handler.run().run(event);
    }

    public void stop() {
        for (Plugin plugin : List.copyOf(plugins.values()).reversed()) disablePlugin(plugin);
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (Exception ignored) {
                // Nothing is left to release.
            }
        }
    }

    public CraftPlayer join(String name) {
        CraftPlayer player = new CraftPlayer(this, name);
        players.put(name.toLowerCase(Locale.ROOT), player);
        print("[server] " + name + " joined the game");
        return player;
    }

    public void quit(CraftPlayer player) {
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.quit();
        callEvent(new PlayerQuitEvent(player));
        print("[server] " + player.getName() + " left the game");
    }

    public void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    public boolean hasPermission(CraftPlayer player, String node) {
        boolean op = ops.contains(player.getName().toLowerCase(Locale.ROOT));
        // Bukkit also accepts other spellings for a default, such as "!op", "notop" or "admin".
        // Here only the exact strings true, false and "not op" are told apart. Anything else, and
        // a node with no default (stored as "null"), falls back to op only, as an undeclared node
        // does in Bukkit.
        return switch (permissions.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, and those they queue, as the following ticks would. */
    public void tick() {
        // A real scheduler leaves tasks queued during a tick to the next tick. This loop runs them
        // all in one call, with a cap of 10,000 runs per call so a task that keeps queueing itself
        // cannot loop forever, and leaves any rest queued for the next call.
        for (int i = 0; i < 10_000 && !tasks.isEmpty(); i++) {
            try {
                tasks.poll().run();
            } catch (RuntimeException e) {
                Logger.getLogger("server").log(Level.SEVERE, "Task failed", e);
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order, and EventHandler priority and ignoreCancelled are
        // never read. Bukkit runs them from lowest to monitor priority and skips ignoreCancelled
        // handlers once the event is cancelled.
        for (Registered registered : List.copyOf(listeners)) {
            if (!registered.plugin().isEnabled() || !registered.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                registered.method().invoke(registered.listener(), event);
            } catch (ReflectiveOperationException e) {
                Logger.getLogger("server").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e);
            }
        }
    }

    public void customClick(CraftPlayer player, Key id, DialogResponseView view) {
        callEvent(new PlayerCustomClickEvent(id, player) {
            @Override
            public DialogResponseView getDialogResponseView() {
                return view;
            }
        });
    }

    /** Shows the dialogs of a tag, such as the pause-screen additions, to a player. */
    public void showTag(CraftPlayer player, TagKey tag) {
        Set<TypedKey> keys = tags.getOrDefault(tag, Set.of());
        if (keys.isEmpty()) print("[" + player.getName() + "] nothing to show");
        for (TypedKey key : keys) player.showDialog(dialogs.get(key));
    }

    /** Runs a command line, without its slash, as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", 2);
        BasicCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        String[] args = words.length < 2 || words[1].isEmpty() ? new String[0] : words[1].split(" ", -1);
        try {
            command.execute(new Source(sender, sender instanceof Entity entity ? entity : null), args);
        } catch (RuntimeException e) {
            Logger.getLogger("server").log(Level.SEVERE, "Unhandled exception executing /" + line, e);
        }
    }

    /** The suggestions for a partly typed command line, without its slash. */
    public List<String> suggest(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        if (words.length == 1)
            return commands.keySet().stream().filter(label -> label.startsWith(words[0].toLowerCase(Locale.ROOT))).toList();
        BasicCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Collection<String> all = command.suggest(new Source(sender, sender instanceof Entity entity ? entity : null), args);
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return all.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    @Override
    public CraftPlayer getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (CraftPlayer player : players.values()) if (player.getUniqueId().equals(id)) return player;
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public UnsafeValues getUnsafe() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public JsonObject serializeItemAsJson(ItemStack item) {
        // Only the item's display name is written as a data component here. Paper's serialized
        // item carries every data component the item has.
        JsonObject json = new JsonObject();
        json.addProperty("id", "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT));
        json.addProperty("count", item.getAmount());
        if (item.hasItemMeta()) {
            JsonObject components = new JsonObject();
            components.add("minecraft:custom_name", GsonComponentSerializer.gson().serializeToTree(item.getItemMeta().displayName()));
            json.add("components", components);
        }
        return json;
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        // Only Economy has a provider, the in-memory one here; any other service gives null, while
        // Bukkit returns the highest-priority provider registered for it.
        return service == Economy.class ? new RegisteredServiceProvider<>((T) economy) : null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned. Bukkit also finds public
        // handler methods inherited from superclasses.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            listeners.add(new Registered(plugin, listener, method));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Listeners of a disabled plug-in stay in the list rather than being unregistered as in
        // Bukkit. callEvent skips them through its isEnabled check.
        if (plugin instanceof JavaPlugin java && java.isEnabled()) PluginClassLoader.setEnabled(java, false);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }
}
