// Stand-in for Forge's ServerStartedEvent: posted once the server's levels are loaded.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** The server has started. */
public class ServerStartedEvent extends Event {

    private final MinecraftServer server;

    public ServerStartedEvent(final MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
