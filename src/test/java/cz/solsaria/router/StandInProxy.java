package cz.solsaria.router;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts a stand-in proxy on the built plugin jar in a folder of its own, as a server owner would, and types into its console. */
final class StandInProxy {
    /**
     * Main classes in the stubs jar, started by the child java command.
     */
    static final String VELOCITY = "stubs.velocity.VelocityProxy";
    static final String BUNGEE = "stubs.bungee.BungeeProxy";

    /** Routes, two domains (one with two MOTD blocks and player-counting servers, and the default), fallbacks, a kick-server, maintenance, mysql. */
    static final String CONFIG = """
            lang: "en"
            debug: true
            default-fallback-server: "events"
            mysql:
              enabled: false
              host: "127.0.0.1"
              port: 3306
              database: "domainrouter"
              username: "domainrouter"
              password: "domainrouter"
            routes:
              play.test.net: "survival"
              arena.test.net: "pvp"
              ghost.test.net: "nowhere"
            maintenance:
              enabled: false
              protocol-text: "&cMaintenance"
              kick-message: "&cClosed for works"
              allowed-players:
                - "Admin"
                - "MOD_UUID"
              motd:
                - "&cDown for works"
            domains:
              play.test.net:
                icon: "play.png"
                max-players: 100
                kick-message: "&eplay.test.net lost %server%"
                player-counting-servers:
                  - "survival"
                  - "pvp"
                motds:
                  motd1:
                    - "&aPlay line one"
                    - "&7Play line two"
                  motd2:
                    - "&bSecond block"
              default:
                icon: "big.png"
                max-players: 50
                motds:
                  motd1:
                    - "<green>Welcome</green>"
            server-fallbacks:
              survival: "lobby"
              events: "closed"
            kick-servers:
              - "pvp"
            kick-message: "&cGlobal: %server% is down"
            """.replace("MOD_UUID", stubs.Console.offlineUuid("Mod").toString());

    private final Process process;
    /**
     * The reader thread appends and the test thread reads; StringBuffer's methods are
     * synchronized, so both can use it at once.
     */
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;

    /** A new folder that holds plugins/ with the plugin jar and bStats switched off; with a config, also that config, a 64×64 play.png and a 32×32 big.png. */
    static Path folder(String name, String config) throws IOException {
        // Absolute, since the child works in this folder while the test goes on using the path.
        Path folder = Path.of(name).toAbsolutePath();
        // Wiping the previous run's folder, children first, also keeps Files.copy below from
        // finding the jar already there.
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        // createDirectories makes plugins on the way and returns plugins/bStats, which gets a
        // config that turns bStats off.
        Path plugins = Files.createDirectories(folder.resolve("plugins/bStats"));
        Files.writeString(plugins.resolve("config.txt"), "enabled=false\n");
        Files.copy(Path.of(System.getProperty("pluginJar")), folder.resolve("plugins/DomainRouter.jar"));
        // Without a config the plugin folder is left for the plugin to create with its defaults.
        if (config != null) {
            // resolveSibling puts config.yml in plugins/DomainRouter, beside icons.
            Path icons = Files.createDirectories(folder.resolve("plugins/DomainRouter/icons"));
            Files.writeString(icons.resolveSibling("config.yml"), config);
            // Favicon.create accepts only 64×64, so play.png loads and the 32×32 big.png gives the
            // icon error.
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", icons.resolve("play.png").toFile());
            ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", icons.resolve("big.png").toFile());
        }
        return folder;
    }

    /** Starts the stand-in proxy with the servers lobby (the first), survival, pvp and events. */
    StandInProxy(String main, Path folder) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The last arguments are the server names; redirectErrorStream sends standard error into
        // the same stream, so errors reach output too.
        process = new ProcessBuilder(java, "-cp", System.getProperty("stubsJar"), main, "lobby", "survival", "pvp", "events")
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // Decoding as UTF-8 lets text such as ✔ match the test's strings.
        reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(line -> output.append(line).append('\n')));
        reader.start();
    }

    StandInProxy type(String... lines) throws IOException {
        OutputStream in = process.getOutputStream();
        // Each line ends in a newline because Console reads with readLine.
        for (String line : lines) in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Flushing makes the lines reach the child before any await starts polling.
        in.flush();
        return this;
    }

    /** Waits until the proxy has printed the text. */
    void await(String text) throws InterruptedException {
        // Polls every 100 ms, up to 300 times, about 30 seconds in all.
        for (int i = 0; i < 300 && !output.toString().contains(text); i++) Thread.sleep(100);
        assertTrue(output.toString().contains(text), output::toString);
    }

    /** Types the lines, closes the console and returns all that the proxy printed. */
    String finish(String... lines) throws IOException, InterruptedException {
        // Closing standard input ends Console.run's read loop, which then calls System.exit(0).
        type(lines).process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output::toString);
        // The child can exit before the reader has appended its last lines, so join before
        // returning output.
        reader.join();
        return output.toString();
    }

    /**
     * Builds a fresh folder, starts the proxy, types every line and returns the whole output.
     */
    static String run(String main, String folder, String config, String... lines) throws IOException, InterruptedException {
        return new StandInProxy(main, folder(folder, config)).finish(lines);
    }

    static void assertPrinted(String output, String... texts) {
        // The message supplier runs only on failure and shows the whole output.
        for (String text : texts) assertTrue(output.contains(text), () -> "missing \"" + text + "\" in:\n" + output);
    }
}
