package mobius.seedrenderer.forge;

import mobius.seedrenderer.config.SeedGenScreens;
import mobius.seedrenderer.gpu.SeedGenGpu;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Client-only hooks — the GPU tick and the Distant Horizons settings screen button.
 * Kept in its own class so its client-side types ({@code Minecraft},
 * {@code ScreenEvent}, {@code TickEvent.ClientTickEvent}, {@code SeedGenGpu}, and the
 * {@code SeedGenScreens} client methods) are never resolved unless this class is actually
 * loaded, which {@code SeedGenForge} only does when {@code FMLEnvironment.dist == Dist.CLIENT}.
 */
final class SeedGenForgeClient {
    private SeedGenForgeClient() {
    }

    static void init(IEventBus gameBus) {
        gameBus.addListener(SeedGenForgeClient::onScreenInit);
        gameBus.addListener(SeedGenForgeClient::onClientTick);
    }

    private static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; filtering on END runs the GPU tick once
        // per client tick.
        if (event.phase == TickEvent.Phase.END) {
            SeedGenGpu.tick();
        }
    }

    private static void onScreenInit(final ScreenEvent.Init.Post event) {
        // Init.Post fires for every screen, including on resize, so only the Distant Horizons
        // config screen gets the button.
        if (SeedGenScreens.isDistantHorizonsConfig(event.getScreen())) {
            event.addListener(
                SeedGenScreens.createButton(Minecraft.getInstance(), event.getScreen(),
                    event.getScreen().width));
        }
    }
}
