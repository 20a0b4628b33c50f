/*
 * Routes each player's first server connection by the hostname they typed, using configured
 * routes, and customises server-list pings per hostname with player counts, description lines and
 * an icon. On login it can enforce a maintenance allow-list and, when MySQL is enabled, record
 * each login in a table created once at startup. Kicks from configured servers either redirect the
 * player to a fallback server or rewrite the kick reason. All handlers and the admin command read
 * one shared Config, so a reload takes effect from the next event on.
 */
package cz.solsaria.router;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.event.EventHandler;

/**
 * Registers itself as the listener for every event handler below, so the handlers share the
 * plugin's config and scheduler.
 */
public class DomainRouterBungee extends Plugin implements Listener {

    /**
     * Filled by onEnable and replaced by the reload subcommand; handlers read it at event time
     * rather than caching values.
     */
    private final Config config = new Config();
    /**
     * Passed to config.load and substituted for %version% in the credits message.
     */
    private final String version = "1.3.1-beta";

    @Override
    public void onEnable() {
        // Must come first: the MySQL flag, messages and routes used by everything after it come
        // from this load.
        config.load(version);
        if (config.isMysqlEnabled()) {
            // Runs on the scheduler's async pool so the blocking JDBC connect and DDL do not hold
            // up proxy startup.
            getProxy().getScheduler().runAsync(this, this::setupDatabase);
        }
        getProxy().getPluginManager().registerCommand(this, new DomainRouterCommand());
        getProxy().getPluginManager().registerListener(this, this);
        getLogger().info(config.getLogReady());
    }

    private void setupDatabase() {
        // getSqlConnection returns null when MySQL is off; try-with-resources closes the
        // connection either way.
        try (Connection conn = getSqlConnection()) {
            if (conn != null) {
                // VARCHAR(36) fits a hyphenated UUID string and VARCHAR(45) fits the longest
                // textual IPv6 address.
                String query = "CREATE TABLE IF NOT EXISTS domainrouter_logins (" +
                               "id INT AUTO_INCREMENT PRIMARY KEY," +
                               "uuid VARCHAR(36) NOT NULL," +
                               "username VARCHAR(16) NOT NULL," +
                               "ip_address VARCHAR(45) NOT NULL," +
                               "domain_used VARCHAR(255) NOT NULL," +
                               "platform VARCHAR(10) NOT NULL," +
                               "login_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute(query);
                }
            }
        } catch (Exception e) {
            // Setup failures are always logged, unlike per-login insert failures, which are logged
            // only in debug mode.
            getLogger().severe("MySQL Setup Error: " + e.getMessage());
        }
    }

    /**
     * Opens a new connection on every call with no pooling; the caller owns it and must close it
     * and handle a null result.
     */
    private Connection getSqlConnection() throws Exception {
        if (!config.isMysqlEnabled()) return null;
        Class.forName("com.mysql.cj.jdbc.Driver");
        String url = "jdbc:mysql://" + config.getMysqlHost() + ":" + config.getMysqlPort() + 
                     "/" + config.getMysqlDatabase() + "?useSSL=" + config.isMysqlUseSsl();
        return DriverManager.getConnection(url, config.getMysqlUsername(), config.getMysqlPassword());
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        PendingConnection connection = event.getPlayer().getPendingConnection();

        // Checked before any logging, so players turned away by maintenance are never written to
        // the table.
        if (config.isMaintenanceEnabled()) {
            String username = event.getPlayer().getName();
            String uuid = event.getPlayer().getUniqueId().toString();
            // An allow-list entry may be either the exact player name or the UUID string; a player
            // is let in if either one is listed.
            if (!config.getMaintenanceAllowedPlayers().contains(username) && 
                !config.getMaintenanceAllowedPlayers().contains(uuid)) {
                event.getPlayer().disconnect(TextComponent.fromLegacyText(
                    config.getMaintenanceKickMessage().replace("&", "§")));
                return;
            }
        }

        // The virtual host is the address the client connected with; when absent it becomes empty
        // and is later stored as "unknown".
        String rawHost = connection.getVirtualHost() != null 
                ? connection.getVirtualHost().getHostString() : "";

        // Lowercases and drops any port, so "Play.Host:25565" becomes "play.host".
        final String host = rawHost.toLowerCase().split(":")[0];

        if (!config.isMysqlEnabled()) return;

        // Values are read on the event thread and captured as finals, so the async task never
        // touches the event or player objects.
        final String pUuid = event.getPlayer().getUniqueId().toString();
        final String pName = event.getPlayer().getName();
        final String pIp = connection.getAddress().getAddress().getHostAddress();
        // Names starting with "." are recorded as BEDROCK and all others as JAVA.
        final String platform = pName.startsWith(".") ? "BEDROCK" : "JAVA";

        getProxy().getScheduler().runAsync(this, () -> {
            try (Connection conn = getSqlConnection()) {
                if (conn != null) {
                    String query = "INSERT INTO domainrouter_logins (uuid, username, ip_address, domain_used, platform) VALUES (?, ?, ?, ?, ?);";
                    try (PreparedStatement pstmt = conn.prepareStatement(query)) {
                        pstmt.setString(1, pUuid);
                        pstmt.setString(2, pName);
                        pstmt.setString(3, pIp);
                        pstmt.setString(4, host.isEmpty() ? "unknown" : host);
                        pstmt.setString(5, platform);
                        pstmt.executeUpdate();
                    }
                }
            } catch (Exception e) {
                // Insert failures are silent unless debug is on, so a login is never delayed or
                // blocked by the database.
                if (config.isDebug()) {
                    getLogger().severe("MySQL Async Log Error: " + e.getMessage());
                }
            }
        });
    }

    @EventHandler
    public void onServerConnect(ServerConnectEvent event) {
        // A player already on a backend is switching servers, so only the first connection after
        // login is routed.
        if (event.getPlayer().getServer() != null) return;

        PendingConnection connection = event.getPlayer().getPendingConnection();

        String rawHost = connection.getVirtualHost() != null 
                ? connection.getVirtualHost().getHostString() : "";

        String host = rawHost.toLowerCase().split(":")[0];

        // Always yields a name, falling back to the configured default, but that server may not
        // exist on the proxy.
        String target = resolveServer(host);

        ServerInfo targetServer = getProxy().getServerInfo(target);

        if (targetServer != null) {
            event.setTarget(targetServer);
            if (config.isDebug()) {
                getLogger().info(host + " → " + target);
            }
        } else {
            // The target is left unchanged here, so the proxy's own choice of server applies.
            getLogger().warning(config.getLogServerNotFound(target));
        }
    }

    @EventHandler
    public void onServerKick(ServerKickEvent event) {
        // Lowercased, so only lowercase entries in the fallback map and kick-server list can
        // match.
        String serverName = event.getKickedFrom().getName().toLowerCase();

        PendingConnection connection = event.getPlayer().getPendingConnection();
        // Unlike the login handlers, a missing virtual host becomes "default", which hits the
        // "default" MOTD entry by exact match.
        String rawHost = connection.getVirtualHost() != null 
                ? connection.getVirtualHost().getHostString() : "default";
        String host = rawHost.toLowerCase().split(":")[0];

        Config.MotdConfig motdConfig = resolveMotd(host);
        // A per-host kick message overrides the global one only when the resolved MOTD entry
        // defines one.
        String baseKickMessage = (motdConfig != null && motdConfig.getKickMessage() != null) 
                ? motdConfig.getKickMessage() 
                : config.getKickMessage();

        // %server% keeps the server's original casing, while the lookups below use the lowercased
        // name.
        String formattedKick = baseKickMessage
                .replace("%server%", event.getKickedFrom().getName())
                .replace("&", "§");

        // Fallbacks take precedence: this branch returns even when the fallback server is missing,
        // so the kick-server list is never consulted for that server.
        if (config.getServerFallbacks().containsKey(serverName)) {
            String targetServerName = config.getServerFallbacks().get(serverName);
            ServerInfo targetServer = getProxy().getServerInfo(targetServerName);

            if (targetServer != null) {
                // Cancelling the kick with a cancel server moves the player to the fallback
                // instead of disconnecting them; the kick text is then shown as a chat message.
                event.setCancelServer(targetServer);
                event.setCancelled(true);
                event.getPlayer().sendMessage(TextComponent.fromLegacyText(formattedKick));

                if (config.isDebug()) {
                    getLogger().info("Server " + serverName + " shut down. Player " + event.getPlayer().getName() + " redirected to fallback: " + targetServerName);
                }
            } else {
                getLogger().warning("Target fallback server '" + targetServerName + "' for '" + serverName + "' was not found!");
            }
            return;
        }

        // For listed servers only the reason text is replaced and the kick still goes ahead;
        // unlisted servers keep the backend's own reason.
        if (config.getKickServers().contains(serverName)) {
            event.setKickReasonComponent(TextComponent.fromLegacyText(formattedKick));

            if (config.isDebug()) {
                getLogger().info(config.getLogDisconnect(event.getPlayer().getName(), serverName));
            }
        }
    }

    @EventHandler
    public void onProxyPing(ProxyPingEvent event) {
        ServerPing ping = event.getResponse();
        PendingConnection connection = event.getConnection();

        String rawHost = connection.getVirtualHost() != null 
                ? connection.getVirtualHost().getHostString() : "default";
        String host = rawHost.toLowerCase().split(":")[0];

        // Maintenance overrides the description and version line for every host and skips the
        // custom player counts below.
        if (config.isMaintenanceEnabled()) {
            List<String> maintenanceMotds = config.getMaintenanceMotds();
            if (!maintenanceMotds.isEmpty()) {
                // A new random line is picked on each ping, so repeated refreshes can show
                // different messages.
                String randomMotd = maintenanceMotds.get(ThreadLocalRandom.current().nextInt(maintenanceMotds.size()));
                ping.setDescriptionComponent(new TextComponent(TextComponent.fromLegacyText(randomMotd.replace("&", "§"))));
            }
            ping.setVersion(new ServerPing.Protocol(config.getMaintenanceProtocolText().replace("&", "§"), -1));
            // The icon is still chosen per hostname during maintenance.
            Config.MotdConfig motdConfig = resolveMotd(host);
            if (motdConfig != null && motdConfig.getIcon() != null) {
                loadFavicon(motdConfig.getIcon(), ping);
            }
            event.setResponse(ping);
            return;
        }

        Config.MotdConfig motdConfig = resolveMotd(host);
        if (motdConfig != null) {
            int onlinePlayers = ping.getPlayers() != null ? ping.getPlayers().getOnline() : 0;
            
            // When servers are listed, the count becomes their combined players: listed servers
            // with 3 and 5 players show 8, and names unknown to the proxy add nothing.
            if (motdConfig.getServers() != null && !motdConfig.getServers().isEmpty()) {
                int customCount = 0;
                for (String sName : motdConfig.getServers()) {
                    ServerInfo si = getProxy().getServerInfo(sName);
                    if (si != null) {
                        customCount += si.getPlayers().size();
                    }
                }
                onlinePlayers = customCount;
            }
            
            int maxPlayers = ping.getPlayers() != null ? ping.getPlayers().getMax() : 0;
            // -1 keeps the proxy's own maximum; any other value replaces it.
            if (motdConfig.getMaxPlayers() != -1) {
                maxPlayers = motdConfig.getMaxPlayers();
            }
            
            // The existing player sample, if any, is carried over so the hover list is preserved.
            ping.setPlayers(new ServerPing.Players(maxPlayers, onlinePlayers, 
                    ping.getPlayers() != null ? ping.getPlayers().getSample() : null));

            Map<String, List<String>> blocks = motdConfig.getMotdBlocks();
            if (!blocks.isEmpty()) {
                List<String> chosenLines = null;
                List<String> keys = new ArrayList<>(blocks.keySet());

                // Random mode picks any block per ping; otherwise the first key is used, which
                // depends on the map's iteration order.
                if (motdConfig.isRandomMotd()) {
                    String randomKey = keys.get(ThreadLocalRandom.current().nextInt(keys.size()));
                    chosenLines = blocks.get(randomKey);
                } else {
                    chosenLines = blocks.get(keys.get(0));
                }

                if (chosenLines != null && !chosenLines.isEmpty()) {
                    // Lines are joined with newlines, so a two-line block shows as the two MOTD
                    // rows.
                    String combinedMotd = String.join("\n", chosenLines).replace("&", "§");
                    ping.setDescriptionComponent(new TextComponent(TextComponent.fromLegacyText(combinedMotd)));
                }
            }

            if (motdConfig.getIcon() != null && !motdConfig.getIcon().isEmpty()) {
                loadFavicon(motdConfig.getIcon(), ping);
            }
        }

        event.setResponse(ping);
    }

    /**
     * Resolves the name against plugins/DomainRouter/icons relative to the working directory; a
     * missing file or an image ImageIO cannot read leaves the ping's favicon unchanged.
     */
    private void loadFavicon(String iconName, ServerPing ping) {
        File iconFile = new File("plugins/DomainRouter/icons", iconName);
        if (iconFile.exists()) {
            try {
                BufferedImage image = ImageIO.read(iconFile);
                if (image != null) {
                    Favicon favicon = Favicon.create(image);
                    ping.setFavicon(favicon);
                }
            } catch (Exception e) {
                if (config.isDebug()) {
                    getLogger().severe("Error loading icon " + iconName + ": " + e.getMessage());
                }
            }
        }
    }


    /**
     * Tries an exact key first, then the first key contained anywhere in the host in the map's
     * iteration order; with a route "survival" the host "survival.host" matches by substring.
     */
    private String resolveServer(String host) {
        Map<String, String> routes = config.getRoutes();
        if (routes.containsKey(host)) return routes.get(host);
        for (String key : routes.keySet()) {
            if (host.contains(key)) {
                return routes.get(key);
            }
        }
        return config.getDefault();
    }


    /**
     * Same matching as resolveServer, but "default" is skipped in the substring pass so it only
     * serves as the final fallback; returns null when no "default" entry exists, which callers
     * check.
     */
    private Config.MotdConfig resolveMotd(String host) {
        Map<String, Config.MotdConfig> motds = config.getMotdConfigs();
        if (motds.containsKey(host)) return motds.get(host);
        for (String key : motds.keySet()) {
            if (!key.equals("default") && host.contains(key)) {
                return motds.get(key);
            }
        }
        return motds.get("default");
    }


    /**
     * An inner class so the subcommands can reach the outer plugin's config and version.
     */
    private class DomainRouterCommand extends Command implements TabExecutor {
        public DomainRouterCommand() {
            // The permission is also checked in execute so that refused senders get the configured
            // no-permission message.
            super("domainrouter", "domainrouter.admin");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            if (!sender.hasPermission("domainrouter.admin")) {
                sender.sendMessage(TextComponent.fromLegacyText(config.getNoPermission().replace("&", "§")));
                return;
            }
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                sender.sendMessage(TextComponent.fromLegacyText(config.getHelpHeader().replace("&", "§")));
                sender.sendMessage(TextComponent.fromLegacyText(config.getHelpReload().replace("&", "§")));
                sender.sendMessage(TextComponent.fromLegacyText(config.getHelpCredits().replace("&", "§")));
                sender.sendMessage(TextComponent.fromLegacyText(config.getHelpHelp().replace("&", "§")));
                return;
            }
            if (args[0].equalsIgnoreCase("reload")) {
                // load reports success as a boolean, which selects the success or failure message.
                boolean loaded = config.load(version);
                sender.sendMessage(TextComponent.fromLegacyText((loaded ? config.getReloadSuccess() : config.getReloadFailed()).replace("&", "§")));
                return;
            }
            if (args[0].equalsIgnoreCase("credits")) {
                String creditsRaw = config.getCreditsMessage().replace("%version%", version);
                sender.sendMessage(TextComponent.fromLegacyText(creditsRaw.replace("&", "§")));
                return;
            }
            sender.sendMessage(TextComponent.fromLegacyText(config.getUnknownCommand().replace("&", "§")));
        }

        @Override
        public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            if (sender.hasPermission("domainrouter.admin") && args.length <= 1) {
                List<String> suggestions = new ArrayList<>();
                suggestions.add("help");
                suggestions.add("reload");
                suggestions.add("credits");
                // Only the first argument is completed; typing "re" leaves just "reload", and an
                // empty argument lists all three.
                String currentArg = (args.length == 0) ? "" : args[0].toLowerCase();
                return suggestions.stream().filter(s -> s.startsWith(currentArg)).collect(Collectors.toList());
            }
            return Collections.emptyList();
        }
    }
}
