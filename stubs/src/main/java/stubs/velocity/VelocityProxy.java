// Stands in for the Velocity proxy, a host program that is not rebuilt here: no network, no Minecraft protocol.
// It loads the plugins in plugins/ as Velocity does, then prints what the proxy would show or send for each console line.
package stubs.velocity;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import stubs.Console;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VelocityProxy implements Console, ProxyServer, CommandManager, PluginManager, Scheduler, ProxyConfig {
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final Map<Object, String> pluginVersions = new LinkedHashMap<>();
    private final Logger logger = LoggerFactory.getLogger("Velocity");
    private final CommandSource console = new CommandSource() {
        public boolean hasPermission(String permission) { return true; }
        public void sendMessage(Component message) { System.out.println(plain(message)); }
    };

    /**
     * Its getPlayersConnected is the live list that each player's connect and disconnect change,
     * where Velocity returns a copy.
     */
    record Server(ServerInfo getServerInfo, List<Player> getPlayersConnected) implements RegisteredServer {
    }

    record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    public static void main(String[] args) throws Exception {
        Console.useUtf8Output();
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        VelocityProxy proxy = new VelocityProxy();
        for (String name : args) proxy.servers.put(name.toLowerCase(), new Server(new ServerInfo(name), new ArrayList<>()));
        proxy.loadPlugins();
        proxy.fire(new ProxyInitializeEvent());
        proxy.run();
    }

    /**
     * Loads jars in the order listFiles gives and ignores the descriptor's dependencies, where
     * Velocity sorts plugins by them. Only the proxy, the plugin's logger and its data directory
     * are bound, while Velocity also binds the plugin's container and description and the proxy's
     * managers.
     */
    private void loadPlugins() throws Exception {
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            URL descriptor = loader.findResource("velocity-plugin.json");
            if (descriptor == null) continue;
            String json;
            try (InputStream in = descriptor.openStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String id = field(json, "id");
            Object plugin = Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Path.of("plugins", id));
            }).getInstance(loader.loadClass(field(json, "main")));
            pluginVersions.put(plugin, field(json, "version"));
            logger.info("Loaded plugin " + id + " " + field(json, "version"));
        }
    }

    /**
     * Takes the first quoted value of that key found anywhere in the text, where Velocity parses
     * the descriptor as JSON.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Calls each plugin's @Subscribe handlers for the event, as Velocity's event manager does. */
    private <E> E fire(E event) {
        // Handlers run in plugin load order and in the order getMethods lists them, ignoring the
        // order set on @Subscribe, which Velocity sorts by. Only public methods of each plugin's
        // main object are reached.
        for (Object plugin : pluginVersions.keySet()) {
            for (Method method : plugin.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(plugin, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    logger.error("Couldn't pass " + event.getClass().getSimpleName() + " to " + plugin.getClass().getName(), e.getCause());
                }
            }
        }
        return event;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public void ping(String host) {
        InboundConnection connection = () -> Optional.of(InetSocketAddress.createUnresolved(host, 25565));
        // The starting ping is fixed: protocol 767, 500 as max, the joined count as online, and no
        // favicon. Velocity builds it from its config.
        ServerPing initial = new ServerPing(new ServerPing.Version(767, "Velocity 3.4.0"),
                new ServerPing.Players(players.size(), 500), Component.text("A Velocity Server"), null);
        ServerPing ping = fire(new ProxyPingEvent(connection, initial)).getPing();
        System.out.println("motd: " + plain(ping.getDescriptionComponent()));
        ping.getPlayers().ifPresent(p -> System.out.println("players: " + p.getOnline() + "/" + p.getMax()));
        System.out.println("version: " + ping.getVersion().getName() + " (protocol " + ping.getVersion().getProtocol() + ")");
        System.out.println("favicon: " + (ping.getFavicon().isPresent() ? "set" : "none"));
    }

    @Override
    public void join(String name, String host) {
        StandInPlayer player = new StandInPlayer(name, host);
        players.put(name, player);
        // The first server given on the command line is offered, where Velocity picks from the
        // forced hosts and try list in its config.
        PlayerChooseInitialServerEvent event = fire(new PlayerChooseInitialServerEvent(player, servers.values().stream().findFirst().orElse(null)));
        if (players.get(name) != player) return;
        event.getInitialServer().ifPresentOrElse(player::connect, () -> player.disconnect(Component.text("No available servers")));
    }

    @Override
    public void kick(String name, String server) {
        StandInPlayer player = players.get(name);
        KickedFromServerEvent event = fire(new KickedFromServerEvent(player, servers.get(server.toLowerCase())));
        if (event.getResult() instanceof KickedFromServerEvent.RedirectPlayer redirect) {
            player.connect(redirect.getServer());
            player.sendMessage(redirect.getMessageComponent());
        } else if (event.getResult() instanceof KickedFromServerEvent.DisconnectPlayer disconnect) {
            player.disconnect(disconnect.getReasonComponent());
        } else {
            System.out.println(name + ": no plugin set a result, the proxy's own kick handling stands");
        }
    }

    @Override
    public void command(String name, String line, boolean tab) {
        CommandSource source = name == null ? console : players.get(name);
        int space = line.indexOf(' ');
        String alias = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        SimpleCommand command = commands.get(alias.toLowerCase());
        if (command == null) {
            System.out.println("Unknown command: " + alias);
            return;
        }
        // The command's hasPermission is never asked, where Velocity treats a command that the
        // source may not use as unknown.
        Invocation invocation = new Invocation(source, rest.isEmpty() ? new String[0] : rest.split(" ", -1));
        if (tab) System.out.println("suggestions: " + command.suggestAsync(invocation).join());
        else command.execute(invocation);
    }

    @Override public Scheduler getScheduler() { return this; }
    @Override public CommandManager getCommandManager() { return this; }
    @Override public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name.toLowerCase())); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public Collection<RegisteredServer> getAllServers() { return servers.values(); }
    @Override public ProxyConfig getConfiguration() { return this; }
    @Override public int getPlayerCount() { return players.size(); }
    @Override public ProxyVersion getVersion() { return new ProxyVersion("Velocity", "stand-in", "3.4.0"); }
    @Override public boolean isOnlineMode() { return false; }

    /** Runs the task at once, on the calling thread. */
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return () -> {
            runnable.run();
            return null;
        };
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        String version = pluginVersions.get(instance);
        return version == null ? Optional.empty() : Optional.of(() -> () -> Optional.of(version));
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            public CommandMeta.Builder plugin(Object plugin) { return this; }
            public CommandMeta build() { return () -> List.of(alias); }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Only SimpleCommand is taken, and any other kind fails the cast, where Velocity also
        // registers Brigadier and raw commands.
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), (SimpleCommand) command));
    }

    /** A player who joined through a host, from 127.0.0.1 with the offline UUID of the name, holding no permission. */
    private class StandInPlayer implements Player {
        private final String name;
        private final String host;
        private RegisteredServer server;

        StandInPlayer(String name, String host) {
            this.name = name;
            this.host = host;
        }

        void connect(RegisteredServer target) {
            if (server != null) server.getPlayersConnected().remove(this);
            server = target;
            target.getPlayersConnected().add(this);
            System.out.println(name + " is now on " + target.getServerInfo().getName());
        }

        @Override public String getUsername() { return name; }
        @Override public UUID getUniqueId() { return Console.offlineUuid(name); }
        @Override public InetSocketAddress getRemoteAddress() { return new InetSocketAddress("127.0.0.1", 51000); }
        @Override public Optional<InetSocketAddress> getVirtualHost() { return Optional.ofNullable(host).map(h -> InetSocketAddress.createUnresolved(h, 25565)); }
        @Override public boolean hasPermission(String permission) { return false; }
        @Override public void sendMessage(Component message) { System.out.println("[to " + name + "] " + plain(message)); }

        @Override
        public void disconnect(Component reason) {
            if (server != null) server.getPlayersConnected().remove(this);
            players.remove(name);
            System.out.println(name + " was disconnected: " + plain(reason));
        }
    }
}
