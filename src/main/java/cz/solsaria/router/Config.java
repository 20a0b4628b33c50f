/*
 * Loads the router settings from a YAML-like text file under plugins/DomainRouter, first writing a
 * default config and an English message file when they are absent, and exposes the results through
 * getters. load() reads the config line by line with a small hand-written state machine instead of
 * a YAML library. That state is the current section, sub-section, domain and MOTD key, so
 * indentation is ignored and each line is routed by the most recent header seen. It then reads the
 * message file named by the lang key into a key-to-text map, which the message getters consult
 * with built-in defaults. Until load() succeeds, getters return the field defaults and fallback
 * texts.
 */
package cz.solsaria.router;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Config {

    /**
     * Per-domain status settings collected from a block under domains:. load() creates one the
     * first time any key or list item follows that domain's header, so a header with nothing under
     * it gets no entry.
     */
    public static class MotdConfig {
        private String icon = null;
        /**
         * Named MOTD variants such as motd1 and motd2, each a list of lines. LinkedHashMap keeps
         * them in file order.
         */
        private final Map<String, List<String>> motdBlocks = new LinkedHashMap<>();
        /**
         * Stays -1 when max-players is absent or is not a valid integer.
         */
        private int maxPlayers = -1;
        /**
         * Null until the first player-counting-servers item is read, then a list of lowercased
         * server names.
         */
        private List<String> servers = null;
        private boolean randomMotd = false;
        private String kickMessage = null;

        public String getIcon() { return icon; }
        public void setIcon(String icon) { this.icon = icon; }
        public Map<String, List<String>> getMotdBlocks() { return motdBlocks; }
        public int getMaxPlayers() { return maxPlayers; }
        public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
        public List<String> getServers() { return servers; }
        public void setServers(List<String> servers) { this.servers = servers; }
        public boolean isRandomMotd() { return randomMotd; }
        public void setRandomMotd(boolean randomMotd) { this.randomMotd = randomMotd; }
        public String getKickMessage() { return kickMessage; }
        public void setKickMessage(String kickMessage) { this.kickMessage = kickMessage; }
    }

    /**
     * Lowercased domain to target server name, which keeps its case as written.
     */
    private final Map<String, String> routes = new HashMap<>();
    /**
     * Both the source and the fallback server names are lowercased.
     */
    private final Map<String, String> serverFallbacks = new HashMap<>();
    private final List<String> kickServers = new ArrayList<>();
    /**
     * Filled from the language file, not from config.yml.
     */
    private final Map<String, String> langMessages = new HashMap<>();
    /**
     * Keyed by the lowercased domain header, including the literal default block.
     */
    private final Map<String, MotdConfig> motdConfigs = new HashMap<>();

    /**
     * Scalar fields below are overwritten only when their key is present. load() does not reset
     * them, so a key removed from the file keeps the value from the previous load.
     */
    private boolean maintenanceEnabled = false;
    private String maintenanceProtocolText = "§cMaintenance";
    private String maintenanceKickMessage = "&cServer is under maintenance.";
    private final List<String> maintenanceAllowedPlayers = new ArrayList<>();
    private final List<String> maintenanceMotds = new ArrayList<>();

    private String fallback = "lobby";
    private boolean debug = true;
    private String lang = "en";
    private String kickMessage = null;

    private boolean mysqlEnabled = false;
    private String mysqlHost = "localhost";
    private int mysqlPort = 3306;
    private String mysqlDatabase = "minecraft_proxy";
    private String mysqlUsername = "root";
    private String mysqlPassword = "password";
    private boolean mysqlUseSsl = false;

    /**
     * Returns true when the files were created or read and then parsed. Any exception is printed
     * and yields false, leaving whatever was already cleared or assigned in place. pluginVersion
     * is only written into a newly generated config. Paths are relative to the process working
     * directory.
     */
    public boolean load(String pluginVersion) {
        try {
            Path dataFolder = Path.of("plugins/DomainRouter");
            Path configPath = dataFolder.resolve("config.yml");
            Path langFolder = dataFolder.resolve("languages");

            // Create icons folder automatically
            Path iconsFolder = dataFolder.resolve("icons");
            if (!Files.exists(iconsFolder)) {
                Files.createDirectories(iconsFolder);
            }

            // The default config is written only when missing, so this method never overwrites an
            // edited file. Its sections match the headers the parser below recognises.
            if (!Files.exists(configPath)) {
                Files.createDirectories(langFolder);
                Files.writeString(configPath,
                        "# ================================================================= #\n" +
                                "#                     DOMAINROUTER CONFIGURATION                     #\n" +
                                "# ================================================================= #\n\n" +
                                "lang: \"en\"\ndebug: true\n\n" +
                                "# Default server where the proxy sends players if the domain has no specific route\n" +
                                "default-fallback-server: \"lobby\"\n\n" +
                                "# --- MYSQL ANALYTICS ---\n" +
                                "mysql:\n" +
                                "  enabled: false\n" +
                                "  host: \"localhost\"\n" +
                                "  port: 3306\n" +
                                "  database: \"minecraft_proxy\"\n" +
                                "  username: \"root\"\n" +
                                "  password: \"password\"\n" +
                                "  use-ssl: false\n\n" +
                                "# --- ROUTES ---\n" +
                                "routes:\n" +
                                "  mc.example.com: \"lobby\"\n" +
                                "  survival.example.com: \"survival\"\n" +
                                "  pvp.example.com: \"pvp\"\n\n" +
                                "# --- MAINTENANCE MODE ---\n" +
                                "maintenance:\n" +
                                "  enabled: false\n" +
                                "  protocol-text: \"§cMaintenance\"\n" +
                                "  kick-message: \"&8[&4Maintenance&8]\\n\\n&cThe entire network is currently undergoing scheduled maintenance!\"\n" +
                                "  allowed-players:\n" +
                                "    - \"ExampleUser\"\n" +
                                "  motd:\n" +
                                "    - \"&cMAINTENANCE\\n&7We are currently performing a massive proxy update!\"\n\n" +
                                "# --- DYNAMIC MOTD PER DOMAIN ---\n" +
                                "domains:\n" +
                                "  mc.example.com:\n" +
                                "    icon: \"server-icon.png\"\n" +
                                "    max-players: 1000\n" +
                                "    random-motd: true\n" +
                                "    kick-message: \"&8[&dExample Network&8]\\n\\n&cServer mc.example.com spadl! Připojujeme tě na záložní lobby...\"\n" +
                                "    player-counting-servers:\n" +
                                "      - \"lobby\"\n" +
                                "      - \"survival\"\n" +
                                "    motds:\n" +
                                "      motd1:\n" +
                                "        - \"<gradient:#8a2be2:#da70d6><bold>Example Network</bold></gradient> <gray>•</gray> <white>1.19 - 1.21</white>\"\n" +
                                "        - \"&aThe new Survival season has started!\"\n" +
                                "      motd2:\n" +
                                "        - \"<gradient:#8a2be2:#da70d6><bold>Example Network</bold></gradient> <gray>•</gray> <white>News</white>\"\n" +
                                "        - \"&eJoin and claim your rewards in the lobby!\"\n\n" +
                                "  default:\n" +
                                "    icon: \"default.png\"\n" +
                                "    max-players: 500\n" +
                                "    random-motd: false\n" +
                                "    motds:\n" +
                                "      motd1:\n" +
                                "        - \"&8[&dExample Network&8]\"\n" +
                                "        - \"&fYou have connected via a backup domain.\"\n\n" +
                                "# --- FALLBACKS AND KICKS ---\n" +
                                "server-fallbacks:\n" +
                                "  survival: \"lobby\"\n" +
                                "  skyblock: \"lobby\"\n\n" +
                                "kick-servers:\n" +
                                "  - \"pvp\"\n" +
                                "  - \"minigames\"\n\n" +
                                "kick-message: \"&8[&dExample Network&8]\\n\\n&aServer &d%server% &ais currently offline.\\n&8>> &aMoving you to the main lobby... &8<<\"\n\n" +
                                "config-version: 8\nplugin-version: \"" + pluginVersion + "\"\n"
                );
            }

            // Needed when config.yml already exists but the languages folder does not, since the
            // earlier directory creation runs only for a new config.
            if (!Files.exists(langFolder)) Files.createDirectories(langFolder);
            Path enLangPath = langFolder.resolve("en.yml");
            // Only en.yml is generated. A lang value naming a file that does not exist leaves
            // langMessages empty, so every message getter falls back to its built-in text.
            if (!Files.exists(enLangPath)) {
                Files.writeString(enLangPath,
                        "kick-message: \"&8[&dDomainRouter&8] &7Server &d%server% &7has been shut down.\\n&cYou have been disconnected from the proxy!\"\n" +
                                "reload-success: \"&8[&dDomainRouter&8] &aDomainRouter configuration was successfully reloaded!\"\n" +
                                "reload-failed: \"&8[&dDomainRouter&8] &cDomainRouter configuration could not be read, see the console.\"\n" +
                                "no-permission: \"&cYou do not have permission to execute this command.\"\n" +
                                "log-ready: \"[DomainRouter] READY ✔\"\n" +
                                "log-server-not-found: \"[DomainRouter] Server %target% not found toggle.\"\n" +
                                "log-disconnect: \"[DomainRouter] Player %player% was completely disconnected because server %server% shut down.\"\n" +
                                "help-header: \"&8[&dDomainRouter&8] &7Available commands:\"\n" +
                                "help-reload: \"&a/domainrouter reload &8- &7Reloads the configuration.\"\n" +
                                "help-credits: \"&a/domainrouter credits &8- &7Shows author information.\"\n" +
                                "help-help: \"&a/domainrouter help &8- &7Shows this help message.\"\n" +
                                "credits-message: \"&8[&dDomainRouter&8] &7Plugin created with love by &dExampleUser&7. Version: &d%version%\"\n" +
                                "unknown-command: \"&cUnknown argument. Type &a/domainrouter help\"\n"
                );
            }

            List<String> lines = Files.readAllLines(configPath);
            // Collections are cleared so a reload replaces their contents rather than appending to
            // them; scalar fields are not cleared.
            routes.clear();
            serverFallbacks.clear();
            kickServers.clear();
            motdConfigs.clear();
            maintenanceAllowedPlayers.clear();
            maintenanceMotds.clear();

            // Reset so that removing the top-level kick-message lets getKickMessage fall back to
            // the language file's entry.
            this.kickMessage = null;

            // section is the last top-level header and subSection the last list-introducing key
            // inside maintenance or domains. currentDomain is the open domain block, and
            // currentMotdKey is the MOTD variant that receives lines.
            String section = "";
            String subSection = "";
            String currentDomain = "";
            String currentMotdKey = "";

            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;

                // Headers are matched on trimmed text, so a nested key with the same name would
                // also switch sections. A section stays active until the next header appears.
                if (trimmed.equalsIgnoreCase("routes:")) { section = "routes"; continue; }
                if (trimmed.equalsIgnoreCase("maintenance:")) { section = "maintenance"; subSection = ""; continue; }
                if (trimmed.equalsIgnoreCase("domains:")) { section = "domains"; currentDomain = ""; currentMotdKey = ""; continue; }
                if (trimmed.equalsIgnoreCase("server-fallbacks:")) { section = "server-fallbacks"; continue; }
                if (trimmed.equalsIgnoreCase("kick-servers:")) { section = "kick-servers"; continue; }
                if (trimmed.equalsIgnoreCase("mysql:")) { section = "mysql"; continue; }

                // List items are handled before key/value lines because MOTD lines such as
                // <gradient:#8a2be2:#da70d6> contain colons and would otherwise be split into a
                // key and a value.
                if (trimmed.startsWith("-")) {
                    String value = unquote(trimmed.substring(1).trim());
                    if (section.equals("kick-servers")) {
                        // Lowercased, unlike allowed players and MOTD lines, which keep their
                        // case.
                        kickServers.add(value.toLowerCase());
                    } else if (section.equals("maintenance")) {
                        if (subSection.equals("allowed-players")) maintenanceAllowedPlayers.add(value);
                        // A literal backslash-n in the file becomes a real newline here. Domain
                        // MOTD lines are stored without this conversion.
                        if (subSection.equals("motd")) maintenanceMotds.add(value.replace("\\n", "\n"));
                    } else if (section.equals("domains") && !currentDomain.isEmpty()) {
                        // Items that appear before any domain header are dropped by the
                        // currentDomain check above.
                        MotdConfig motdConfig = motdConfigs.computeIfAbsent(currentDomain, k -> new MotdConfig());
                        if (subSection.equals("player-counting-servers")) {
                            if (motdConfig.getServers() == null) motdConfig.setServers(new ArrayList<>());
                            motdConfig.getServers().add(value.toLowerCase());
                        } else if (subSection.equals("motd-lines") && !currentMotdKey.isEmpty()) {
                            // Lines are ignored until a motd-prefixed key has set currentMotdKey.
                            motdConfig.getMotdBlocks().computeIfAbsent(currentMotdKey, k -> new ArrayList<>()).add(value);
                        }
                    }
                    continue;
                }

                // Splits on the first colon only, so any later colons stay part of the value.
                if (trimmed.contains(":")) {
                    int colonIndex = trimmed.indexOf(":");
                    String key = trimmed.substring(0, colonIndex).trim();
                    String val = unquote(trimmed.substring(colonIndex + 1).trim());

                    if (section.equals("routes")) {
                        // Only the domain key is lowercased; the target server keeps its case.
                        routes.put(key.toLowerCase(), val);
                    } else if (section.equals("server-fallbacks")) {
                        serverFallbacks.put(key.toLowerCase(), val.toLowerCase());
                    } else if (section.equals("mysql")) {
                        if (key.equalsIgnoreCase("enabled")) mysqlEnabled = val.equalsIgnoreCase("true");
                        else if (key.equalsIgnoreCase("host")) mysqlHost = val;
                        else if (key.equalsIgnoreCase("port")) {
                            // A non-numeric port leaves the previous value in place.
                            try { mysqlPort = Integer.parseInt(val); } catch (Exception ignored) {}
                        }
                        else if (key.equalsIgnoreCase("database")) mysqlDatabase = val;
                        else if (key.equalsIgnoreCase("username")) mysqlUsername = val;
                        else if (key.equalsIgnoreCase("password")) mysqlPassword = val;
                        else if (key.equalsIgnoreCase("use-ssl")) mysqlUseSsl = val.equalsIgnoreCase("true");
                    } else if (section.equals("maintenance")) {
                        // These keys are read only inside maintenance:, so its kick-message is
                        // kept apart from the top-level and per-domain ones.
                        if (key.equalsIgnoreCase("enabled")) { maintenanceEnabled = val.equalsIgnoreCase("true"); }
                        else if (key.equalsIgnoreCase("protocol-text")) maintenanceProtocolText = val;
                        else if (key.equalsIgnoreCase("kick-message")) maintenanceKickMessage = val.replace("\\n", "\n");
                        else if (key.equalsIgnoreCase("allowed-players")) { subSection = "allowed-players"; }
                        else if (key.equalsIgnoreCase("motd")) { subSection = "motd"; }
                    } else if (section.equals("domains")) {
                        // A key with an empty value opens a new domain unless it is one of the
                        // list keys. For example, mc.example.com: sets currentDomain. Then motds:
                        // sets subSection, and motd1: sets currentMotdKey to motd1 with subSection
                        // motd-lines. Each following - line is then added to motdBlocks under
                        // motd1.
                        if (val.isEmpty() && !key.equalsIgnoreCase("player-counting-servers") && !key.equalsIgnoreCase("motds") && !key.startsWith("motd")) {
                            currentDomain = key.toLowerCase(); subSection = ""; currentMotdKey = "";
                        } else if (!currentDomain.isEmpty()) {
                            MotdConfig motdConfig = motdConfigs.computeIfAbsent(currentDomain, k -> new MotdConfig());
                            if (key.equalsIgnoreCase("icon")) motdConfig.setIcon(val);
                            else if (key.equalsIgnoreCase("max-players")) {
                                // An invalid number is ignored, leaving max-players at its
                                // previous value or -1.
                                try { motdConfig.setMaxPlayers(Integer.parseInt(val)); } catch (Exception ignored) {}
                            }
                            else if (key.equalsIgnoreCase("random-motd")) motdConfig.setRandomMotd(val.equalsIgnoreCase("true"));
                            else if (key.equalsIgnoreCase("kick-message")) motdConfig.setKickMessage(val.replace("\\n", "\n"));
                            else if (key.equalsIgnoreCase("player-counting-servers")) { subSection = "player-counting-servers"; }
                            else if (key.equalsIgnoreCase("motds")) { subSection = "motds"; }
                            else if (key.startsWith("motd")) { currentMotdKey = key.toLowerCase(); subSection = "motd-lines"; }
                        }
                    } else {
                        // Any key outside a handled section lands here. This includes the
                        // top-level kick-message, which follows kick-servers: in the default file.
                        // Keys such as config-version and plugin-version match nothing and are
                        // ignored.
                        if (key.equalsIgnoreCase("lang")) lang = val.toLowerCase();
                        else if (key.equalsIgnoreCase("debug")) debug = val.equalsIgnoreCase("true");
                        else if (key.equalsIgnoreCase("default-fallback-server")) fallback = val;
                        else if (key.equalsIgnoreCase("kick-message")) this.kickMessage = val.replace("\\n", "\n");
                    }
                }
            }

            // Uses the lang value just parsed. A missing file is treated as empty rather than
            // causing a failure.
            Path langPath = langFolder.resolve(lang + ".yml");
            List<String> langLines = Files.exists(langPath) ? Files.readAllLines(langPath) : List.of();
            langMessages.clear();
            for (String line : langLines) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || !trimmed.contains(":")) continue;
                int colonIndex = trimmed.indexOf(":");
                // Keys keep their case, unlike route keys. Escaped \n sequences become newlines,
                // and the value is split at the first colon only.
                langMessages.put(trimmed.substring(0, colonIndex).trim(), unquote(trimmed.substring(colonIndex + 1).trim()).replace("\\n", "\n"));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Strips a trailing # comment from unquoted values, then removes one pair of matching outer
     * double or single quotes. For example, lobby # main becomes lobby, and "lobby" becomes lobby.
     * A value starting with a quote is not comment-stripped, so a # inside quotes survives. The
     * length check leaves a lone quote character unchanged.
     */
    private String unquote(String val) {
        if (val.contains("#") && !val.startsWith("\"") && !val.startsWith("'")) val = val.split("#")[0].trim();
        if (val.startsWith("\"") && val.endsWith("\"") && val.length() >= 2) return val.substring(1, val.length() - 1);
        if (val.startsWith("'") && val.endsWith("'") && val.length() >= 2) return val.substring(1, val.length() - 1);
        return val;
    }

    /**
     * Getters return the live collections, so changes made by callers persist until the next
     * load() clears them.
     */
    public Map<String, String> getRoutes() { return routes; }
    public Map<String, String> getServerFallbacks() { return serverFallbacks; }
    public List<String> getKickServers() { return kickServers; }
    public Map<String, MotdConfig> getMotdConfigs() { return motdConfigs; }
    public String getDefault() { return fallback; }
    public boolean isDebug() { return debug; }
    public String getLang() { return lang; }

    public boolean isMaintenanceEnabled() { return maintenanceEnabled; }
    public String getMaintenanceProtocolText() { return maintenanceProtocolText; }
    public String getMaintenanceKickMessage() { return maintenanceKickMessage; }
    public List<String> getMaintenanceAllowedPlayers() { return maintenanceAllowedPlayers; }
    public List<String> getMaintenanceMotds() { return maintenanceMotds; }

    public boolean isMysqlEnabled() { return mysqlEnabled; }
    public String getMysqlHost() { return mysqlHost; }
    public int getMysqlPort() { return mysqlPort; }
    public String getMysqlDatabase() { return mysqlDatabase; }
    public String getMysqlUsername() { return mysqlUsername; }
    public String getMysqlPassword() { return mysqlPassword; }
    public boolean isMysqlUseSsl() { return mysqlUseSsl; }

    /**
     * A top-level kick-message in config.yml takes precedence over the language file's entry.
     * Placeholders such as %server% are left for the caller to replace.
     */
    public String getKickMessage() { return kickMessage != null ? kickMessage : langMessages.getOrDefault("kick-message", "&cYou have been disconnected."); }
    public String getReloadSuccess() { return langMessages.getOrDefault("reload-success", "&aConfiguration reloaded!"); }
    public String getReloadFailed() { return langMessages.getOrDefault("reload-failed", "&cConfiguration could not be read, see the console."); }
    public String getNoPermission() { return langMessages.getOrDefault("no-permission", "&cNo permission."); }
    public String getLogReady() { return langMessages.getOrDefault("log-ready", "[DomainRouter] READY ✔"); }
    /**
     * Replacement applies to whichever template wins, the one from the file or the built-in one.
     */
    public String getLogServerNotFound(String target) { return langMessages.getOrDefault("log-server-not-found", "[DomainRouter] Server %target% not found").replace("%target%", target); }
    /**
     * %player% is replaced before %server%, so a player name containing %server% would also be
     * substituted.
     */
    public String getLogDisconnect(String player, String server) { return langMessages.getOrDefault("log-disconnect", "[DomainRouter] %player% disconnected from %server%").replace("%player%", player).replace("%server%", server); }
    public String getHelpHeader() { return langMessages.getOrDefault("help-header", "&7Available commands:"); }
    public String getHelpReload() { return langMessages.getOrDefault("help-reload", "&a/domainrouter reload"); }
    public String getHelpCredits() { return langMessages.getOrDefault("help-credits", "&a/domainrouter credits"); }
    public String getHelpHelp() { return langMessages.getOrDefault("help-help", "&a/domainrouter help"); }
    /**
     * Unlike the log getters, this one does not substitute %version%.
     */
    public String getCreditsMessage() { return langMessages.getOrDefault("credits-message", "&7Version: &a%version%"); }
    public String getUnknownCommand() { return langMessages.getOrDefault("unknown-command", "&cUnknown argument."); }
}
