// Stands in for the Velocity API, which no registry here serves: only the members DomainRouter, bStats and the stand-in proxy call.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
