// Stand-in for Fabric API's ServerLifecycleEvents: the server-started event.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Server lifecycle events. */
public final class ServerLifecycleEvents {

    /** Fired once the server's levels are loaded and it is about to tick. */
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(ServerStarted.class, listeners -> server -> {
        for (ServerStarted listener : listeners) {
            listener.onServerStarted(server);
        }
    });

    private ServerLifecycleEvents() {
    }

    /** A listener for {@link #SERVER_STARTED}. */
    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }
}
