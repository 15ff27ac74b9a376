/*
 * Sets up the server side on Fabric by installing the Fabric platform binding, initializing the
 * core, then hooking commands, player joins and an optional validation run into Fabric events.
 */
package mobius.seedrenderer.fabric;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.command.SeedRendererCommand;
import mobius.seedrenderer.platform.Services;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

/** Fabric entrypoint. Wires the platform-neutral core into the Fabric event surface. */
public final class SeedGenFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Installed before init and before any callback is registered, so the platform binding is
        // in place whenever core code runs.
        Services.install(new FabricPlatform());
        SeedRenderer.init();

        // Only the dispatcher is passed on; build context and environment are ignored.
        CommandRegistrationCallback.EVENT.register(
            (dispatcher, buildContext, environment) -> SeedRendererCommand.register(dispatcher));

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            SeedRenderer.greet(handler.player));

        // Validation runs once the server has started and halts it when done.
        if (SeedRenderer.validationRequested()) {
            // Checked once at startup, so the hook exists only when validation was requested;
            // halt(false) stops the server after validation.
            ServerLifecycleEvents.SERVER_STARTED.register(server ->
                SeedRenderer.runValidation(server.overworld(), () -> server.halt(false)));
        }
    }
}
