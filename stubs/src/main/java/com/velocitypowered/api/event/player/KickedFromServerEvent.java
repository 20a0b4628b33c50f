// Stands in for the Velocity API, which no registry here serves: only the members DomainRouter, bStats and the stand-in proxy call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import net.kyori.adventure.text.Component;

/** Its result stays null while no handler sets one: the proxy then handles the kick itself. */
public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server) {
        this.player = player;
        this.server = server;
    }

    public Player getPlayer() { return player; }
    public RegisteredServer getServer() { return server; }
    public ServerKickResult getResult() { return result; }
    public void setResult(ServerKickResult result) { this.result = result; }

    public interface ServerKickResult {
    }

    public static final class DisconnectPlayer implements ServerKickResult {
        private final Component reason;

        private DisconnectPlayer(Component reason) { this.reason = reason; }

        public Component getReasonComponent() { return reason; }
        public static DisconnectPlayer create(Component reason) { return new DisconnectPlayer(reason); }
    }

    public static final class RedirectPlayer implements ServerKickResult {
        private final RegisteredServer server;
        private final Component message;

        private RedirectPlayer(RegisteredServer server, Component message) {
            this.server = server;
            this.message = message;
        }

        public RegisteredServer getServer() { return server; }
        public Component getMessageComponent() { return message; }
        public static RedirectPlayer create(RegisteredServer server, Component message) { return new RedirectPlayer(server, message); }
    }
}
