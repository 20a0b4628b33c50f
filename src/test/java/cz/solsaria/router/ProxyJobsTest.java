package cz.solsaria.router;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import stubs.Console;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static cz.solsaria.router.StandInProxy.BUNGEE;
import static cz.solsaria.router.StandInProxy.CONFIG;
import static cz.solsaria.router.StandInProxy.VELOCITY;
import static cz.solsaria.router.StandInProxy.assertPrinted;
import static cz.solsaria.router.StandInProxy.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job of the plugin, through each stand-in proxy that loads the built jar. */
class ProxyJobsTest {

    @ParameterizedTest
    @ValueSource(strings = {VELOCITY, BUNGEE})
    void firstStartWritesTheFilesAndRegistersTheCommandAndListeners(String proxy) throws Exception {
        // With a null config the plugin writes its defaults, whose route for survival.example.com
        // leads to survival.
        String output = run(proxy, "start-" + proxy, null, "domainrouter credits", "join Alice survival.example.com");
        assertPrinted(output, "[DomainRouter] READY ✔", "Plugin created with love by ExampleUser. Version: 1.3.1-beta", "Alice is now on survival");
        Path data = Path.of("start-" + proxy, "plugins/DomainRouter");
        assertTrue(Files.exists(data.resolve("config.yml")) && Files.exists(data.resolve("languages/en.yml")) && Files.isDirectory(data.resolve("icons")));
    }

    @ParameterizedTest
    @ValueSource(strings = {VELOCITY, BUNGEE})
    void adminCommandHelpsCreditsReloadsCompletesAndRefusesOthers(String proxy) throws Exception {
        Path folder = StandInProxy.folder("command-" + proxy, CONFIG);
        // Bob joins before as Bob, so the command runs for a joined player without the admin
        // permission. Console's substring(4) keeps the trailing space of the last tab line, so the
        // word being completed is empty.
        StandInProxy console = new StandInProxy(proxy, folder).type("domainrouter", "domainrouter credits", "domainrouter what",
                "join Bob play.test.net", "as Bob domainrouter reload", "tab domainrouter r", "tab domainrouter ");
        // Console handles lines in order, so once the last tab result is printed the earlier lines
        // have all run against the original config.
        console.await("suggestions: [help, reload, credits]");
        Path configFile = folder.resolve("plugins/DomainRouter/config.yml");
        // Carol's join after the reload shows the new route to pvp took effect.
        Files.writeString(configFile, CONFIG.replace("play.test.net: \"survival\"", "play.test.net: \"pvp\""));
        console.type("domainrouter reload", "join Carol play.test.net").await("Carol is now on pvp");
        // A comment with ü in ISO-8859-1 makes the file invalid UTF-8: the reload prints an error,
        // yet Dave still reaches pvp, so the last loaded config stays in use.
        Files.write(configFile, ("# Zürich\n" + CONFIG).getBytes(StandardCharsets.ISO_8859_1));
        String output = console.finish("domainrouter reload", "join Dave play.test.net");
        assertPrinted(output, "Available commands:", "/domainrouter reload - Reloads the configuration.", "/domainrouter credits - Shows author information.",
                "/domainrouter help - Shows this help message.", "Version: 1.3.1-beta", "Unknown argument. Type /domainrouter help",
                "[to Bob] You do not have permission to execute this command", "suggestions: [reload]",
                "DomainRouter configuration was successfully reloaded!", "configuration could not be read, see the console.", "Dave is now on pvp");
    }

    @ParameterizedTest
    @ValueSource(strings = {VELOCITY, BUNGEE})
    void joinGoesToTheRouteOfTheExactOrContainedHostElseTheDefault(String proxy) throws Exception {
        // Ben's host contains arena.test.net; Cid's matches no route and goes to events; Dan's
        // route names a missing server, which is reported before he ends on lobby.
        String output = run(proxy, "route-" + proxy, CONFIG,
                "join Ann play.test.net", "join Ben eu.arena.test.net", "join Cid other.host", "join Dan ghost.test.net");
        assertPrinted(output, "Ann is now on survival", "Ben is now on pvp", "Cid is now on events", "Server nowhere not found", "Dan is now on lobby");
    }

    @ParameterizedTest
    @ValueSource(strings = {VELOCITY, BUNGEE})
    void maintenanceKeepsOutAllButAllowedNamesAndUuidsAndShowsItsPing(String proxy) throws Exception {
        // Admin passes by name and Mod by UUID, while Guest gets the maintenance kick message; the
        // ping shows the maintenance motd and protocol text with play.png.
        String output = run(proxy, "maintenance-" + proxy, CONFIG.replace("maintenance:\n  enabled: false", "maintenance:\n  enabled: true"),
                "join Guest play.test.net", "join Admin play.test.net", "join Mod play.test.net", "ping play.test.net");
        assertPrinted(output, "Guest was disconnected: Closed for works", "Admin is now on survival", "Mod is now on survival",
                "motd: Down for works", "Maintenance (protocol -1)", "favicon: set");
    }

    @ParameterizedTest
    @ValueSource(strings = {VELOCITY, BUNGEE})
    void kickSendsToTheFallbackOrDisconnectsWithTheDomainOrGlobalMessage(String proxy) throws Exception {
        // Bob gets play.test.net's kick message and moves to lobby, survival's fallback. Cat's
        // host has no domain entry and pvp is a kick-server, so the global message applies; events
        // falls back to closed, which does not exist.
        String output = run(proxy, "kick-" + proxy, CONFIG, "join Bob play.test.net", "kick Bob survival",
                "join Cat other.host", "kick Cat pvp", "join Dan other.host", "kick Dan events");
        assertPrinted(output, "[to Bob] play.test.net lost survival", "Bob is now on lobby", "Cat was disconnected: Global: pvp is down",
                "Target fallback server 'closed' for 'events' was not found!");
    }

    @ParameterizedTest
    @ValueSource(strings = {VELOCITY, BUNGEE})
    void pingShowsTheDomainsMotdCountAndIconElseTheDefaultDomain(String proxy) throws Exception {
        // P1 to P3 land on survival, pvp and events. play.test.net counts only survival and pvp,
        // giving 2/100; the default domain lists no counting servers and shows all three players
        // out of 50.
        String output = run(proxy, "ping-" + proxy, CONFIG, "join P1 play.test.net", "join P2 arena.test.net", "join P3 other.host",
                "ping play.test.net", "ping other.host");
        // big.png is 32×32, which Favicon.create refuses, hence no favicon and the load error.
        assertPrinted(output, "motd: Play line one\nPlay line two\nplayers: 2/100", "favicon: set",
                "motd: " + (proxy.equals(VELOCITY) ? "Welcome" : "<green>Welcome</green>") + "\nplayers: 3/50", "favicon: none", "Error loading icon big.png");
    }

    @ParameterizedTest
    @ValueSource(strings = {VELOCITY, BUNGEE})
    void everyJoinAddsALoginRowToTheTableMadeOnStart(String proxy) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/domainrouter", "domainrouter", "domainrouter");
             Statement statement = db.createStatement()) {
            // Dropping the table leaves only this run's rows, and the plugin has to create the
            // table again on start.
            statement.execute("DROP TABLE IF EXISTS domainrouter_logins");
            // join Anon names no host, so Console passes null and domain_used records unknown; the
            // name starting with a dot is stored with platform BEDROCK.
            run(proxy, "mysql-" + proxy, CONFIG.replace("mysql:\n  enabled: false", "mysql:\n  enabled: true"),
                    "join Steve play.test.net", "join .Bedrock other.host", "join Anon");
            List<String> rows = new ArrayList<>();
            ResultSet result = statement.executeQuery("SELECT uuid, username, ip_address, domain_used, platform FROM domainrouter_logins ORDER BY id");
            while (result.next()) {
                rows.add(String.join(" ", result.getString(1), result.getString(2), result.getString(3), result.getString(4), result.getString(5)));
            }
            assertEquals(List.of(Console.offlineUuid("Steve") + " Steve 127.0.0.1 play.test.net JAVA",
                    Console.offlineUuid(".Bedrock") + " .Bedrock 127.0.0.1 other.host BEDROCK",
                    Console.offlineUuid("Anon") + " Anon 127.0.0.1 unknown JAVA"), rows);
        }
    }
}
