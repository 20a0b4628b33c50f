/*
 * Checks that Config.load reads the YAML under plugins/DomainRouter into its getters, writes
 * default files when there are none, and takes messages from the language file that lang names.
 * The @BeforeEach step empties that folder, so each test starts with no files and must write any
 * config it needs before load. The last test calls load several times on one instance, so each
 * call must re-read the files.
 */
package cz.solsaria.router;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Config works under plugins/DomainRouter of the working directory, which the build sets to target/test-run. */
class ConfigTest {
    private static final Path DATA = Path.of("plugins/DomainRouter");

    @BeforeEach
    void removeTheFiles() throws IOException {
        // Files.walk throws when its start path is missing, as it is before any test has made the
        // folder.
        if (!Files.exists(DATA)) return;
        try (Stream<Path> files = Files.walk(DATA)) {
            // Reverse order lists each file before its directory, so every directory is already
            // empty when its turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    @Test
    void loadReadsEveryPartOfTheConfig() throws IOException {
        Files.createDirectories(DATA);
        // The replace must match CONFIG exactly, newline and two-space indent included; if it
        // matches nothing, maintenance stays off and the isMaintenanceEnabled check fails.
        Files.writeString(DATA.resolve("config.yml"), StandInProxy.CONFIG.replace("maintenance:\n  enabled: false", "maintenance:\n  enabled: true"));
        Config config = new Config();
        config.load("1.3.1-beta");

        assertEquals(Map.of("play.test.net", "survival", "arena.test.net", "pvp", "ghost.test.net", "nowhere"), config.getRoutes());
        assertEquals(Map.of("survival", "lobby", "events", "closed"), config.getServerFallbacks());
        assertEquals(List.of("pvp"), config.getKickServers());
        assertEquals("events", config.getDefault());
        assertEquals("&cGlobal: %server% is down", config.getKickMessage());

        assertTrue(config.isMaintenanceEnabled());
        assertEquals("&cMaintenance", config.getMaintenanceProtocolText());
        assertEquals("&cClosed for works", config.getMaintenanceKickMessage());
        // CONFIG swaps MOD_UUID for the offline UUID of Mod, so the list holds one name and one
        // UUID string, in file order.
        assertEquals(List.of("Admin", stubs.Console.offlineUuid("Mod").toString()), config.getMaintenanceAllowedPlayers());
        assertEquals(List.of("&cDown for works"), config.getMaintenanceMotds());

        Config.MotdConfig play = config.getMotdConfigs().get("play.test.net");
        assertEquals("play.png", play.getIcon());
        assertEquals(100, play.getMaxPlayers());
        assertEquals("&eplay.test.net lost %server%", play.getKickMessage());
        assertEquals(List.of("survival", "pvp"), play.getServers());
        assertEquals(Map.of("motd1", List.of("&aPlay line one", "&7Play line two"), "motd2", List.of("&bSecond block")), play.getMotdBlocks());
        Config.MotdConfig fallback = config.getMotdConfigs().get("default");
        assertEquals("big.png", fallback.getIcon());
        assertEquals(Map.of("motd1", List.of("<green>Welcome</green>")), fallback.getMotdBlocks());

        assertFalse(config.isMysqlEnabled());
        assertEquals(List.of("127.0.0.1", 3306, "domainrouter", "domainrouter", "domainrouter"),
                List.of(config.getMysqlHost(), config.getMysqlPort(), config.getMysqlDatabase(), config.getMysqlUsername(), config.getMysqlPassword()));
    }

    @Test
    void firstLoadWritesTheDefaultFilesAndReadsThemBack() throws IOException {
        // With the folder empty, load has to write config.yml, the language file and the icons
        // folder before it reads them.
        Config config = new Config();
        config.load("1.3.1-beta");

        assertTrue(Files.isDirectory(DATA.resolve("icons")));
        assertTrue(Files.readString(DATA.resolve("config.yml")).contains("plugin-version: \"1.3.1-beta\""));
        assertEquals(Map.of("mc.example.com", "lobby", "survival.example.com", "survival", "pvp.example.com", "pvp"), config.getRoutes());
        assertEquals(List.of("pvp", "minigames"), config.getKickServers());
        assertEquals(List.of("ExampleUser"), config.getMaintenanceAllowedPlayers());
        assertTrue(config.getKickMessage().startsWith("&8[&dExample Network&8]\n\n&aServer &d%server%"));
        Config.MotdConfig example = config.getMotdConfigs().get("mc.example.com");
        assertTrue(example.isRandomMotd());
        // A list of the keys checks their order as well, so the blocks must come back as motd1
        // then motd2.
        assertEquals(List.of("motd1", "motd2"), List.copyOf(example.getMotdBlocks().keySet()));
        assertEquals(List.of("lobby", "survival"), example.getServers());
        assertEquals(500, config.getMotdConfigs().get("default").getMaxPlayers());
        assertEquals("&8[&dDomainRouter&8] &aDomainRouter configuration was successfully reloaded!", config.getReloadSuccess());
    }

    @Test
    void messagesComeFromTheLanguageFileThatTheConfigNames() throws IOException {
        Config config = new Config();
        config.load("1.3.1-beta");
        // Overwriting en.yml and loading again shows that messages are re-read on each load; the
        // YAML escape \n in double quotes becomes a real newline.
        Files.writeString(DATA.resolve("languages/en.yml"), "reload-success: \"&aDone\\nagain\"\n");
        config.load("1.3.1-beta");
        assertEquals("&aDone\nagain", config.getReloadSuccess());

        Path configFile = DATA.resolve("config.yml");
        // This needs the generated file to hold exactly lang: "en"; after the edit, load reads
        // languages/cs.yml.
        Files.writeString(configFile, Files.readString(configFile).replace("lang: \"en\"", "lang: \"cs\""));
        Files.writeString(DATA.resolve("languages/cs.yml"), "no-permission: \"&cNemáš oprávnění.\"\n");
        config.load("1.3.1-beta");
        assertEquals("&cNemáš oprávnění.", config.getNoPermission());
        // cs.yml has no reload-success, and the result is neither the edited en.yml text nor the
        // generated default, so a missing key does not fall back to en.yml.
        assertEquals("&aConfiguration reloaded!", config.getReloadSuccess());

        // In ISO-8859-1 each á is a single byte that is not valid UTF-8.
        Files.write(DATA.resolve("languages/cs.yml"), "no-permission: \"&cNemáš práva.\"\n".getBytes(StandardCharsets.ISO_8859_1));
        config.load("1.3.1-beta");
        // The file that could not be decoded does not replace the text from the last load that
        // worked.
        assertEquals("&cNemáš oprávnění.", config.getNoPermission());
    }
}
