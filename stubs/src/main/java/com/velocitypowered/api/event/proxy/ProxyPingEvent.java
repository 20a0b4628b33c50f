// Stands in for the Velocity API, which no registry here serves: only the members DomainRouter, bStats and the stand-in proxy call.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.server.ServerPing;

public final class ProxyPingEvent {
    private final InboundConnection connection;
    private ServerPing ping;

    public ProxyPingEvent(InboundConnection connection, ServerPing ping) {
        this.connection = connection;
        this.ping = ping;
    }

    public InboundConnection getConnection() { return connection; }
    public ServerPing getPing() { return ping; }
    public void setPing(ServerPing ping) { this.ping = ping; }
}
