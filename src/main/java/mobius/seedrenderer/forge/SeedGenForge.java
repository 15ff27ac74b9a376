package mobius.seedrenderer.forge;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.command.SeedRendererCommand;
import mobius.seedrenderer.platform.Services;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Forge entry point. Wires the platform service, registers the command tree and the
 * player-join greeting via Forge's event bus, and — on the physical client only — hooks up
 * the client tick and the settings-screen button.
 */
@Mod(SeedRenderer.MOD_ID)
public final class SeedGenForge {

    public SeedGenForge() {
        // Installed before SeedRenderer.init, so anything init looks up through Services already
        // finds this platform.
        Services.install(new ForgePlatform());
        SeedRenderer.init();

        final IEventBus gameBus = MinecraftForge.EVENT_BUS;
        gameBus.addListener(SeedGenForge::onRegisterCommands);
        gameBus.addListener(SeedGenForge::onPlayerJoin);
        // The server-started validation hook is only registered when validation was requested.
        if (SeedRenderer.validationRequested()) {
            gameBus.addListener(SeedGenForge::onServerStarted);
        }

        // Client-only hooks live in a separate class so client types are never loaded on a server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SeedGenForgeClient.init(gameBus);
        }
    }

    private static void onRegisterCommands(final RegisterCommandsEvent event) {
        // Forge posts this event whenever it rebuilds the command tree, so registration can run
        // more than once per session.
        SeedRendererCommand.register(event.getDispatcher());
    }

    private static void onPlayerJoin(final PlayerEvent.PlayerLoggedInEvent event) {
        // The event holds a general entity; only server-side players are greeted, and any other
        // entity is skipped.
        if (event.getEntity() instanceof ServerPlayer player) {
            SeedRenderer.greet(player);
        }
    }

    // Runs validation on the overworld once all levels exist, then stops the server.
    private static void onServerStarted(final ServerStartedEvent event) {
        // Stopping is passed as a callback, so runValidation decides when the server stops.
        SeedRenderer.runValidation(event.getServer().overworld(), () -> event.getServer().halt(false));
    }
}
