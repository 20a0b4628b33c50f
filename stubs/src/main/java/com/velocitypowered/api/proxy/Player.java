// Stands in for the Velocity API, which no registry here serves: only the members DomainRouter, bStats and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import net.kyori.adventure.text.Component;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface Player extends CommandSource, InboundConnection {
    String getUsername();

    UUID getUniqueId();

    InetSocketAddress getRemoteAddress();

    void disconnect(Component reason);
}
