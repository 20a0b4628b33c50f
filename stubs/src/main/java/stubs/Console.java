// The console of both stand-in proxies (a host program is not rebuilt here): one line at a time from standard input.
package stubs;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public interface Console {
    /** A server-list ping whose handshake named HOST. */
    void ping(String host);

    /** Player NAME connects through HOST, or through a handshake that named no host when HOST is null. */
    void join(String name, String host);

    /** SERVER kicks the player NAME. */
    void kick(String name, String server);

    /** A command typed by the joined player NAME, or by the console when NAME is null; with tab, its suggestions. */
    void command(String name, String line, boolean tab);

    static void useUtf8Output() {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    default void run() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading();
            if (line.isBlank()) continue;
            String[] words = line.trim().split(" +");
            try {
                switch (words[0]) {
                    case "ping" -> ping(words[1]);
                    case "join" -> join(words[1], words.length > 2 ? words[2] : null);
                    case "kick" -> kick(words[1], words[2]);
                    case "as" -> command(words[1], line.trim().split(" +", 3)[2], false);
                    case "tab" -> command(null, line.substring(4), true);
                    default -> command(null, line.trim(), false);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }
}
