// Stands in for the BungeeCord proxy, a host program that is not rebuilt here: no network, no Minecraft protocol.
// Its plugin manager is BungeeCord's own, which loads plugins/*.jar; members that nothing calls throw.
package stubs.bungee;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import stubs.Console;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class BungeeProxy extends ProxyServer implements Console {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> playerServers = new HashMap<>();
    private final Callback<Object> done = (result, error) -> { };
    private final CommandSender console = fake(CommandSender.class, (member, args) -> switch (member) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> print(plain(args[0]));
        default -> throw new UnsupportedOperationException(member);
    });
    /** Runs what runAsync is given at once, on the calling thread. */
    private final TaskScheduler scheduler = fake(TaskScheduler.class, (member, args) -> switch (member) {
        // Yields null where BungeeCord returns a ScheduledTask and runs the task on a pooled
        // thread.
        case "runAsync" -> { ((Runnable) args[1]).run(); yield null; }
        default -> throw new UnsupportedOperationException(member);
    });

    public static void main(String[] args) throws Exception {
        Console.useUtf8Output();
        BungeeProxy proxy = new BungeeProxy();
        for (String name : args) proxy.servers.put(name, proxy.server(name));
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(new File("plugins"));
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        proxy.run();
    }

    private BungeeProxy() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println(record.getLevel() + " " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        pluginManager = new PluginManager(this);
    }

    /** An object of the interface whose called members the function answers by name. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> members) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> switch (method.getName()) {
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> type.getSimpleName();
            default -> members.apply(method.getName(), args);
        });
    }

    private static Object print(String text) {
        System.out.println(text);
        return null;
    }

    private static String plain(Object message) {
        if (message instanceof BaseComponent[] components) return BaseComponent.toPlainText(components);
        return message instanceof BaseComponent component ? component.toPlainText() : String.valueOf(message);
    }

    /**
     * Its getPlayers hands out the live list that connect and disconnect change, where BungeeCord
     * gives a read-only collection.
     */
    private ServerInfo server(String name) {
        List<ProxiedPlayer> connected = new ArrayList<>();
        return fake(ServerInfo.class, (member, args) -> switch (member) {
            case "getName" -> name;
            case "getPlayers" -> connected;
            default -> throw new UnsupportedOperationException(member);
        });
    }

    /** A connection through a host, from 127.0.0.1. */
    private static PendingConnection connection(String name, String host) {
        return fake(PendingConnection.class, (member, args) -> switch (member) {
            case "getName" -> name;
            case "getUniqueId" -> Console.offlineUuid(name);
            case "getVirtualHost" -> host == null ? null : InetSocketAddress.createUnresolved(host, 25565);
            case "getAddress", "getSocketAddress" -> new InetSocketAddress("127.0.0.1", 51000);
            default -> throw new UnsupportedOperationException(member);
        });
    }

    /** A player holding no permission. */
    private ProxiedPlayer player(String name, String host) {
        PendingConnection connection = connection(name, host);
        return fake(ProxiedPlayer.class, (member, args) -> switch (member) {
            case "getName" -> name;
            case "getUniqueId" -> Console.offlineUuid(name);
            case "getPendingConnection" -> connection;
            case "getServer" -> playerServers.containsKey(name) ? serverConnection(name) : null;
            case "hasPermission" -> false;
            case "sendMessage" -> print("[to " + name + "] " + plain(args[0]));
            case "disconnect" -> {
                ServerInfo server = playerServers.remove(name);
                if (server != null) server.getPlayers().remove(players.get(name));
                players.remove(name);
                yield print(name + " was disconnected: " + plain(args[0]));
            }
            default -> throw new UnsupportedOperationException(member);
        });
    }

    /** The player's connection to the server that it is on. */
    private Server serverConnection(String name) {
        return fake(Server.class, (member, args) -> switch (member) {
            case "getInfo" -> playerServers.get(name);
            default -> throw new UnsupportedOperationException(member);
        });
    }

    /** Fires ServerConnectEvent, then moves the player to its target. */
    private void connect(ProxiedPlayer player, ServerInfo target, ServerConnectEvent.Reason reason) {
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, target, reason));
        if (event.isCancelled()) return;
        ServerInfo previous = playerServers.put(player.getName(), event.getTarget());
        if (previous != null) previous.getPlayers().remove(player);
        event.getTarget().getPlayers().add(player);
        print(player.getName() + " is now on " + event.getTarget().getName());
    }

    @Override
    public void ping(String host) {
        // The starting ping is fixed here: 500 as max, the joined count as online, and no favicon.
        // BungeeCord takes the motd and player limit from its listener config.
        ServerPing initial = new ServerPing(new ServerPing.Protocol("BungeeCord 1.8.x-1.21.x", 767),
                new ServerPing.Players(500, players.size(), null), new TextComponent("Another Bungee server"), null);
        ServerPing ping = pluginManager.callEvent(new ProxyPingEvent(connection(null, host), initial, done::done)).getResponse();
        print("motd: " + plain(ping.getDescriptionComponent()));
        print("players: " + ping.getPlayers().getOnline() + "/" + ping.getPlayers().getMax());
        print("version: " + ping.getVersion().getName() + " (protocol " + ping.getVersion().getProtocol() + ")");
        print("favicon: " + (ping.getFaviconObject() != null ? "set" : "none"));
    }

    @Override
    public void join(String name, String host) {
        ProxiedPlayer player = player(name, host);
        players.put(name, player);
        // The first server named on the command line stands in for BungeeCord's reconnect handler
        // and listener priority list. With no servers named, it is null.
        ServerInfo first = servers.values().stream().findFirst().orElse(null);
        PostLoginEvent login = pluginManager.callEvent(new PostLoginEvent(player, first, done::done));
        if (players.get(name) == player) connect(player, login.getTarget(), ServerConnectEvent.Reason.JOIN_PROXY);
    }

    @Override
    public void kick(String name, String server) {
        ProxiedPlayer player = players.get(name);
        ServerKickEvent event = pluginManager.callEvent(new ServerKickEvent(player, servers.get(server),
                new TextComponent("Kicked from " + server), null, ServerKickEvent.State.CONNECTED));
        if (event.isCancelled()) connect(player, event.getCancelServer(), ServerConnectEvent.Reason.KICK_REDIRECT);
        else player.disconnect(event.getReason());
    }

    @Override
    public void command(String name, String line, boolean tab) {
        CommandSender sender = name == null ? console : players.get(name);
        List<String> suggestions = tab ? new ArrayList<>() : null;
        if (!pluginManager.dispatchCommand(sender, line, suggestions)) print("Unknown command: " + line);
        else if (tab) print("suggestions: " + suggestions);
    }

    /**
     * Gives the key itself for every name except no_permission and ignores the arguments, where
     * BungeeCord looks the key up in its message bundle and formats the arguments in.
     */
    @Override public String getTranslation(String name, Object... args) { return name.equals("no_permission") ? "You do not have permission to execute this command!" : name; }
    @Override public Logger getLogger() { return logger; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    /**
     * Always empty here, while BungeeCord reads the disabled commands from its config.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    /**
     * Every member answers false, so only members that return boolean work. A member with another
     * return type fails with a ClassCastException from the proxy, where BungeeCord reads each
     * value from its config.
     */
    @Override public ProxyConfig getConfig() { return fake(ProxyConfig.class, (member, args) -> false); }

    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public CommandSender getConsole() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
