// Stands in for the Velocity API, which no registry here serves: only the members DomainRouter, bStats and the stand-in proxy call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class PlayerChooseInitialServerEvent {
    private final Player player;
    private RegisteredServer initialServer;

    public PlayerChooseInitialServerEvent(Player player, RegisteredServer initialServer) {
        this.player = player;
        this.initialServer = initialServer;
    }

    public Player getPlayer() { return player; }
    public Optional<RegisteredServer> getInitialServer() { return Optional.ofNullable(initialServer); }
    public void setInitialServer(RegisteredServer server) { this.initialServer = server; }
}
