// Stands in for the Velocity API, which no registry here serves: only the members DomainRouter, bStats and the stand-in proxy call.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.util.Favicon;
import net.kyori.adventure.text.Component;

import java.util.Optional;

public final class ServerPing {
    private final Version version;
    private final Players players;
    private final Component description;
    private final Favicon favicon;

    public ServerPing(Version version, Players players, Component description, Favicon favicon) {
        this.version = version;
        this.players = players;
        this.description = description;
        this.favicon = favicon;
    }

    public Version getVersion() { return version; }
    public Optional<Players> getPlayers() { return Optional.ofNullable(players); }
    public Component getDescriptionComponent() { return description; }
    public Optional<Favicon> getFavicon() { return Optional.ofNullable(favicon); }
    public Builder asBuilder() { return new Builder(this); }

    public static final class Builder {
        private Version version;
        private int onlinePlayers;
        private int maximumPlayers;
        private Component description;
        private Favicon favicon;

        private Builder(ServerPing ping) {
            version = ping.version;
            description = ping.description;
            favicon = ping.favicon;
            ping.getPlayers().ifPresent(p -> { onlinePlayers = p.online; maximumPlayers = p.max; });
        }

        public Builder version(Version version) { this.version = version; return this; }
        public Builder onlinePlayers(int onlinePlayers) { this.onlinePlayers = onlinePlayers; return this; }
        public Builder maximumPlayers(int maximumPlayers) { this.maximumPlayers = maximumPlayers; return this; }
        public Builder description(Component description) { this.description = description; return this; }
        public Builder favicon(Favicon favicon) { this.favicon = favicon; return this; }
        /**
         * Always builds a Players value, so rebuilding a ping that had no players gives 0/0.
         * Velocity's builder keeps the players absent in that case, and it also carries the sample
         * list and mod info, which this stub drops.
         */
        public ServerPing build() { return new ServerPing(version, new Players(onlinePlayers, maximumPlayers), description, favicon); }
    }

    public static final class Version {
        private final int protocol;
        private final String name;

        public Version(int protocol, String name) {
            this.protocol = protocol;
            this.name = name;
        }

        public int getProtocol() { return protocol; }
        public String getName() { return name; }
    }

    public static final class Players {
        private final int online;
        private final int max;

        public Players(int online, int max) {
            this.online = online;
            this.max = max;
        }

        public int getOnline() { return online; }
        public int getMax() { return max; }
    }
}
