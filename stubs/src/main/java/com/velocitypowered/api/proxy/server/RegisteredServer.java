// Stands in for the Velocity API, which no registry here serves: only the members DomainRouter, bStats and the stand-in proxy call.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;

import java.util.Collection;

public interface RegisteredServer {
    Collection<Player> getPlayersConnected();

    ServerInfo getServerInfo();
}
