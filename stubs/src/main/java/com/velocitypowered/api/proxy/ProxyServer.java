// Stands in for the Velocity API, which no registry here serves: only the members DomainRouter, bStats and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    Scheduler getScheduler();

    CommandManager getCommandManager();

    Optional<RegisteredServer> getServer(String name);

    PluginManager getPluginManager();

    Collection<RegisteredServer> getAllServers();

    ProxyConfig getConfiguration();

    int getPlayerCount();

    ProxyVersion getVersion();
}
