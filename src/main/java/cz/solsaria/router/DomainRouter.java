/*
 * Routes each joining player to a backend server chosen by the hostname they connected with, and
 * rewrites the server-list ping per hostname. It also redirects or disconnects players kicked from
 * certain servers, blocks non-listed players during maintenance, and can record logins in a MySQL
 * table. onInit loads the shared Config, schedules table creation, registers the admin command and
 * adds metrics charts. Each event handler reduces the connection's virtual host to a lowercase
 * name without port, then maps it through resolveServer or resolveMotd. These try an exact key,
 * then a key contained in the host, then a default. All handlers and the reload command read and
 * reload the one config object.
 */
package cz.solsaria.router;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.util.Favicon;

import org.bstats.charts.SimplePie;
import org.bstats.velocity.Metrics;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

@Plugin(
        id = "domainrouter",
        name = "DomainRouter",
        version = "1.3.1-beta",
        authors = {"ExampleDev"}
)
public class DomainRouter {

    private final ProxyServer server;
    private final Logger logger;
    private final Metrics.Factory metricsFactory;

    // Single configuration object read by every handler, the command and the metrics charts;
    // reload calls load on this same instance, so later events see whatever that call left in it.
    private final Config config = new Config();
    // Passed to config.load and substituted for %version% in the credits message.
    private final String version = "1.3.1-beta";

    @Inject
    public DomainRouter(ProxyServer server, Logger logger, Metrics.Factory metricsFactory) {
        this.server = server;
        this.logger = logger;
        this.metricsFactory = metricsFactory;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        // Must run first: the MySQL flag, the messages and the metrics charts below all read from
        // the loaded config.
        config.load(version);

        if (config.isMysqlEnabled()) {
            // Table creation opens a JDBC connection, so it runs as a scheduled task instead of
            // inside the init event.
            server.getScheduler()
                    .buildTask(this, this::setupDatabase)
                    .schedule();
        }

        CommandManager commandManager = server.getCommandManager();
        CommandMeta meta = commandManager.metaBuilder("domainrouter")
                .plugin(this)
                .build();

        // Admin command; the permission check runs before argument parsing, so users without
        // domainrouter.admin get only the no-permission message for every subcommand.
        SimpleCommand domainRouterCommand = new SimpleCommand() {
            @Override
            public void execute(Invocation invocation) {
                if (!invocation.source().hasPermission("domainrouter.admin")) {
                    Component errorMsg = LegacyComponentSerializer.legacyAmpersand().deserialize(config.getNoPermission());
                    invocation.source().sendMessage(errorMsg);
                    return;
                }

                String[] args = invocation.arguments();

                // No arguments or "help" (any case) sends the four configured help lines in order.
                if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                    invocation.source().sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(config.getHelpHeader()));
                    invocation.source().sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(config.getHelpReload()));
                    invocation.source().sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(config.getHelpCredits()));
                    invocation.source().sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(config.getHelpHelp()));
                    return;
                }

                if (args[0].equalsIgnoreCase("reload")) {
                    // load reports success as a boolean, which picks the success or failure
                    // message; the reload affects routing and pings from the next event on.
                    boolean loaded = config.load(version);
                    Component msg = LegacyComponentSerializer.legacyAmpersand().deserialize(loaded ? config.getReloadSuccess() : config.getReloadFailed());
                    invocation.source().sendMessage(msg);
                    return;
                }

                if (args[0].equalsIgnoreCase("credits")) {
                    // The version is substituted before the & codes are parsed, so the placeholder
                    // may sit inside coloured text.
                    String creditsRaw = config.getCreditsMessage().replace("%version%", version);
                    Component creditsMsg = LegacyComponentSerializer.legacyAmpersand().deserialize(creditsRaw);
                    invocation.source().sendMessage(creditsMsg);
                    return;
                }

                Component unknownMsg = LegacyComponentSerializer.legacyAmpersand().deserialize(config.getUnknownCommand());
                invocation.source().sendMessage(unknownMsg);
            }

            // Suggests only for the first argument, by prefix of the lowercased input: "Re"
            // becomes "re" and yields just reload, empty input yields all three, and a second
            // argument yields nothing.
            @Override
            public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
                if (!invocation.source().hasPermission("domainrouter.admin")) {
                    return CompletableFuture.completedFuture(Collections.emptyList());
                }

                String[] args = invocation.arguments();
                List<String> suggestions = new ArrayList<>();

                if (args.length <= 1) {
                    String currentArg = args.length == 0 ? "" : args[0].toLowerCase();
                    suggestions.add("help");
                    suggestions.add("reload");
                    suggestions.add("credits");

                    List<String> filtered = suggestions.stream()
                            .filter(s -> s.startsWith(currentArg))
                            .collect(Collectors.toList());
                    return CompletableFuture.completedFuture(filtered);
                }

                return CompletableFuture.completedFuture(Collections.emptyList());
            }
        };

        commandManager.register(meta, domainRouterCommand);

        // bStats plugin id; both pie charts take method references, so the values are read when
        // metrics are collected rather than fixed here.
        int pluginId = 31214;
        Metrics metrics = metricsFactory.make(this, pluginId);
        metrics.addCustomChart(new SimplePie("default_server", config::getDefault));
        metrics.addCustomChart(new SimplePie("used_language", config::getLang));


        logger.info(config.getLogReady());
    }

    // Creates the login table if absent; its columns match the five values inserted in
    // onInitialServer, and id and login_time are filled by the database. Failures here are logged
    // regardless of debug mode.
    private void setupDatabase() {
        try (Connection conn = getSqlConnection()) {
            if (conn != null) {
                String query = "CREATE TABLE IF NOT EXISTS domainrouter_logins (" +
                        "id INT AUTO_INCREMENT PRIMARY KEY," +
                        "uuid VARCHAR(36) NOT NULL," +
                        "username VARCHAR(16) NOT NULL," +
                        "ip_address VARCHAR(45) NOT NULL," +
                        "domain_used VARCHAR(255) NOT NULL," +
                        "platform VARCHAR(10) NOT NULL," +
                        "login_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                        ");";
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute(query);
                }
            }
        } catch (Exception e) {
            logger.error("[DomainRouter] MySQL Setup Error: " + e.getMessage());
        }
    }

    // Returns null when MySQL is disabled, which both callers check; otherwise it opens a fresh
    // connection each call, built as host:port/database?useSSL=flag. Callers close it through
    // try-with-resources.
    private Connection getSqlConnection() throws Exception {
        if (!config.isMysqlEnabled()) return null;
        Class.forName("com.mysql.cj.jdbc.Driver");
        String url = "jdbc:mysql://" + config.getMysqlHost() + ":" + config.getMysqlPort() + "/" + config.getMysqlDatabase() + "?useSSL=" + config.isMysqlUseSsl();
        return DriverManager.getConnection(url, config.getMysqlUsername(), config.getMysqlPassword());
    }

    @Subscribe
    public void onInitialServer(PlayerChooseInitialServerEvent event) {
        // The maintenance gate runs before routing; a player passes when the allowed list contains
        // either their exact username or their UUID string.
        if (config.isMaintenanceEnabled()) {
            String username = event.getPlayer().getUsername();
            String uuid = event.getPlayer().getUniqueId().toString();

            if (!config.getMaintenanceAllowedPlayers().contains(username) && !config.getMaintenanceAllowedPlayers().contains(uuid)) {
                String rawKick = config.getMaintenanceKickMessage();
                // A '<' anywhere in the text selects MiniMessage parsing, otherwise & legacy
                // colour codes are used; the same rule appears in the other handlers.
                Component kickComp = rawKick.contains("<")
                        ? MiniMessage.miniMessage().deserialize(rawKick)
                        : LegacyComponentSerializer.legacyAmpersand().deserialize(rawKick);
                event.getPlayer().disconnect(kickComp);
                return;
            }
        }

        String rawHost = event.getPlayer().getVirtualHost()
                .map(InetSocketAddress::getHostString)
                .orElse("");
        // Lowercases and drops everything from the first colon, e.g. "Play.Example.net:25565"
        // becomes "play.example.net"; a missing virtual host stays an empty string.
        String host = rawHost.toLowerCase().split(":")[0];

        String target = resolveServer(host);

        if (config.isMysqlEnabled()) {
            // Player data is read here, on the event, and captured as locals so the scheduled
            // insert does not touch the player object later.
            String pUuid = event.getPlayer().getUniqueId().toString();
            String pName = event.getPlayer().getUsername();
            String pIp = event.getPlayer().getRemoteAddress().getAddress().getHostAddress();
            // Names starting with '.' are treated as Bedrock players
            String platform = pName.startsWith(".") ? "BEDROCK" : "JAVA";

            server.getScheduler().buildTask(this, () -> {
                try (Connection conn = getSqlConnection()) {
                    if (conn != null) {
                        String query = "INSERT INTO domainrouter_logins (uuid, username, ip_address, domain_used, platform) VALUES (?, ?, ?, ?, ?);";
                        try (PreparedStatement pstmt = conn.prepareStatement(query)) {
                            pstmt.setString(1, pUuid);
                            pstmt.setString(2, pName);
                            pstmt.setString(3, pIp);
                            // An empty host, from a connection without a virtual host, is stored
                            // as "unknown" because the column is NOT NULL.
                            pstmt.setString(4, host.isEmpty() ? "unknown" : host);
                            pstmt.setString(5, platform);
                            pstmt.executeUpdate();
                        }
                    }
                } catch (Exception e) {
                    // Insert failures are only logged in debug mode, so a broken database stays
                    // silent otherwise.
                    if (config.isDebug()) {
                        logger.error("[DomainRouter] MySQL Async Log Error: " + e.getMessage());
                    }
                }
            }).schedule();
        }

        // If the resolved name is not a registered server, the initial server is left as the event
        // had it and only a warning is logged.
        server.getServer(target).ifPresentOrElse(s -> {
            event.setInitialServer(s);
            if (config.isDebug()) {
                logger.info("[DomainRouter] " + host + " → " + target);
            }
        }, () -> logger.warn(config.getLogServerNotFound(target)));
    }

    @Subscribe
    public void onServerKick(KickedFromServerEvent event) {
        // Lowercased for the fallback and kick-list lookups, while the %server% placeholder below
        // uses the name as registered.
        String serverName = event.getServer().getServerInfo().getName().toLowerCase();

        String rawHost = event.getPlayer().getVirtualHost()
                .map(InetSocketAddress::getHostString)
                .orElse("default");
        String host = rawHost.toLowerCase().split(":")[0];

        Config.MotdConfig motdConfig = resolveMotd(host);
        // A kick message set on the matching MOTD entry overrides the global one.
        String baseKickMessage = (motdConfig != null && motdConfig.getKickMessage() != null)
                ? motdConfig.getKickMessage()
                : config.getKickMessage();

        String rawMessage = baseKickMessage.replace("%server%", event.getServer().getServerInfo().getName());

        Component kickMessage = rawMessage.contains("<")
                ? MiniMessage.miniMessage().deserialize(rawMessage)
                : LegacyComponentSerializer.legacyAmpersand().deserialize(rawMessage);

        // A fallback entry takes precedence over the kick list and returns even when the fallback
        // server is missing, leaving the event's result unchanged in that case.
        if (config.getServerFallbacks().containsKey(serverName)) {
            String targetServerName = config.getServerFallbacks().get(serverName);
            server.getServer(targetServerName).ifPresentOrElse(
                    targetServer -> {
                        event.setResult(KickedFromServerEvent.RedirectPlayer.create(targetServer, kickMessage));
                        if (config.isDebug()) logger.info("[DomainRouter] Server " + serverName + " shut down. Player " + event.getPlayer().getUsername() + " redirected to fallback: " + targetServerName);
                    },
                    () -> logger.warn("[DomainRouter] Target fallback server '" + targetServerName + "' for '" + serverName + "' was not found!")
            );
            return;
        }

        if (config.getKickServers().contains(serverName)) {
            // Listed servers disconnect the player from the proxy instead of letting them move
            // elsewhere.
            event.setResult(KickedFromServerEvent.DisconnectPlayer.create(kickMessage));
            if (config.isDebug()) logger.info(config.getLogDisconnect(event.getPlayer().getUsername(), serverName));
        }
    }

    @Subscribe
    public void onProxyPing(ProxyPingEvent event) {
        ServerPing ping = event.getPing();
        ServerPing.Builder pingBuilder = ping.asBuilder();


        String rawHost = event.getConnection().getVirtualHost()
                .map(InetSocketAddress::getHostString)
                .orElse("default");
        String host = rawHost.toLowerCase().split(":")[0];


        // Maintenance mode returns early, so player counts and the normal MOTD blocks are never
        // applied to its ping.
        if (config.isMaintenanceEnabled()) {

            List<String> maintenanceMotds = config.getMaintenanceMotds();
            if (!maintenanceMotds.isEmpty()) {
                String randomMotd = maintenanceMotds.get(ThreadLocalRandom.current().nextInt(maintenanceMotds.size()));
                Component motdComponent = randomMotd.contains("<")
                        ? MiniMessage.miniMessage().deserialize(randomMotd)
                        : LegacyComponentSerializer.legacyAmpersand().deserialize(randomMotd);
                pingBuilder.description(motdComponent);
            }


            // Protocol -1 matches no client version, so clients display this text in the version
            // slot; & is converted to § because this field takes a plain string.
            pingBuilder.version(new ServerPing.Version(-1, config.getMaintenanceProtocolText().replace("&", "§")));
            Config.MotdConfig motdConfig = resolveMotd(host);
            if (motdConfig != null && motdConfig.getIcon() != null) {
                loadFavicon(motdConfig.getIcon(), pingBuilder);
            }
            event.setPing(pingBuilder.build());
            return;
        }


        Config.MotdConfig motdConfig = resolveMotd(host);
        if (motdConfig != null) {

            // Starts from the proxy's own count; when the entry lists servers, their connected
            // players are summed instead, with unknown names counting 0, e.g. lobby 3 and survival
            // 5 gives 8.
            int onlinePlayers = ping.getPlayers().isPresent() ? ping.getPlayers().get().getOnline() : 0;
            if (motdConfig.getServers() != null && !motdConfig.getServers().isEmpty()) {
                int customCount = 0;
                for (String sName : motdConfig.getServers()) {
                    customCount += server.getServer(sName)
                            .map(s -> s.getPlayersConnected().size())
                            .orElse(0);
                }
                onlinePlayers = customCount;
            }
            pingBuilder.onlinePlayers(onlinePlayers);


            int maxPlayers = ping.getPlayers().isPresent() ? ping.getPlayers().get().getMax() : 0;
            // -1 means keep the proxy's configured maximum.
            if (motdConfig.getMaxPlayers() != -1) {
                maxPlayers = motdConfig.getMaxPlayers();
            }
            pingBuilder.maximumPlayers(maxPlayers);


            Map<String, List<String>> blocks = motdConfig.getMotdBlocks();
            if (!blocks.isEmpty()) {
                List<String> chosenLines = null;
                // Key order follows the map returned by the config; without random mode the first
                // key's block is always shown.
                List<String> keys = new ArrayList<>(blocks.keySet());

                if (motdConfig.isRandomMotd()) {
                    String randomKey = keys.get(ThreadLocalRandom.current().nextInt(keys.size()));
                    chosenLines = blocks.get(randomKey);
                } else {
                    chosenLines = blocks.get(keys.get(0));
                }

                if (chosenLines != null && !chosenLines.isEmpty()) {
                    // Lines are joined with newlines, so a two-line block fills both MOTD rows.
                    String combinedMotd = String.join("\n", chosenLines);
                    Component motdComponent = combinedMotd.contains("<")
                            ? MiniMessage.miniMessage().deserialize(combinedMotd)
                            : LegacyComponentSerializer.legacyAmpersand().deserialize(combinedMotd);
                    pingBuilder.description(motdComponent);
                }
            }


            // Unlike the maintenance branch, an empty icon name is skipped here as well as null.
            if (motdConfig.getIcon() != null && !motdConfig.getIcon().isEmpty()) {
                loadFavicon(motdConfig.getIcon(), pingBuilder);
            }
        }

        event.setPing(pingBuilder.build());
    }

    // Resolves the name against plugins/DomainRouter/icons relative to the working directory; a
    // missing file is skipped silently and load errors are logged only in debug mode.
    private void loadFavicon(String iconName, ServerPing.Builder pingBuilder) {
        Path iconPath = Path.of("plugins/DomainRouter/icons").resolve(iconName);
        if (Files.exists(iconPath)) {
            try {
                Favicon favicon = Favicon.create(iconPath);
                pingBuilder.favicon(favicon);
            } catch (Exception e) {
                if (config.isDebug()) logger.error("[DomainRouter] Error loading icon " + iconName + ": " + e.getMessage());
            }
        }
    }

    // Exact key first, then the first key (in map iteration order) contained in the host, then the
    // default server. Example: routes {"survival" → "surv"} and host "survival.example.net" return
    // "surv".
    private String resolveServer(String host) {
        Map<String, String> routes = config.getRoutes();
        if (routes.containsKey(host)) return routes.get(host);
        for (String key : routes.keySet()) {
            if (host.contains(key)) return routes.get(key);
        }
        return config.getDefault();
    }

    // Same lookup as resolveServer, but the default key is skipped in the substring scan so it
    // cannot match hosts containing "default". Returns null when no entry matches and no default
    // exists, which every caller checks.
    private Config.MotdConfig resolveMotd(String host) {
        Map<String, Config.MotdConfig> motds = config.getMotdConfigs();
        if (motds.containsKey(host)) return motds.get(host);
        for (String key : motds.keySet()) {
            if (!key.equals("default") && host.contains(key)) return motds.get(key);
        }
        return motds.get("default");
    }
}
