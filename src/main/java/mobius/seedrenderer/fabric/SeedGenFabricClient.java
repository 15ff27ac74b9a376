package mobius.seedrenderer.fabric;

import mobius.seedrenderer.config.SeedGenScreens;
import mobius.seedrenderer.gpu.SeedGenGpu;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;

/**
 * Fabric client entrypoint. Ticks the GPU side each client tick and adds a button to
 * Distant Horizons config screens.
 */
public final class SeedGenFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Runs at the end of every client tick, even with no world loaded.
        ClientTickEvents.END_CLIENT_TICK.register(client -> SeedGenGpu.tick());

        // Fires again on each re-init, such as a resize, which rebuilds the widgets, so the button
        // is re-added, not duplicated.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (SeedGenScreens.isDistantHorizonsConfig(screen)) {
                Screens.getWidgets(screen).add(SeedGenScreens.createButton(client, screen, w));
            }
        });
    }
}
