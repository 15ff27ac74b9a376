package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkModifiedEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.coreapi.DependencyInjection.OverrideInjector;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import java.util.HashMap;
import java.util.List;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.mixin.dh.DhMixinPlugin;
import mobius.seedrenderer.mixin.dh.WorldGeneratorInjectorAccessor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Hooks SeedGen into Distant Horizons: it reacts to {@link DhApiLevelLoadEvent} and registers its
 * generator with {@code DhApi.worldGenOverrides} for the level.
 */
public final class SeedWorldGenBinding extends DhApiLevelLoadEvent {

    /** Registers the level-load listener and, unless the DH mixins are inert, the extra integrations. */
    public static void register() {
        // One instance of this class is the level-load listener, so onLevelLoad below runs for
        // every level Distant Horizons loads.
        DhApiEventRegister.on(DhApiLevelLoadEvent.class, new SeedWorldGenBinding());

        /* These integrations depend on the DH mixins, so they are skipped when those are inert;
           SeedGen's generator is unaffected. */
        if (!DhMixinPlugin.INERT) {
            /* Learn where the world's own terrain generation is running. */
            DhApiEventRegister.on(DhApiChunkModifiedEvent.class, new VisitedTerrainListener());
            ExtendedRenderDistance.register();
        }
        SeedRenderer.LOGGER.info("Seed Renderer bound to Distant Horizons; awaiting level load");
    }

    @Override
    public void onLevelLoad(final DhApiEventParam<EventParam> event) {
        // Taken first so the "bound in" time in the log covers every check and the generator
        // build.
        final long startedAt = System.nanoTime();
        try {
            final Object wrapped = event.value.levelWrapper.getWrappedMcObject();
            // Levels that do not wrap a ServerLevel end here, before any stand-down, so they get
            // neither an unbind nor a message.
            if (!(wrapped instanceof final ServerLevel serverLevel)) {
                /* Only server-side levels get a generator. */
                return;
            }

            /* The extended render distance belongs to hosted worlds only. */
            if (!serverLevel.getServer().isDedicatedServer()) {
                // This runs before the ceiling and opt-out gates, so a hosted world learns
                // SeedGen's state even for a dimension SeedGen skips.
                ExtendedRenderDistance.onHostedLevelLoad(SeedGenConfig.get().enabled && !DhMixinPlugin.INERT);
            }

            // The Nether passes despite its ceiling. A skipped dimension returns without unbinding
            // or clearing an earlier stand-down message.
            if (serverLevel.dimensionType().hasCeiling() && !serverLevel.dimension().equals(Level.NETHER)) {
                /* A column model cannot describe a dimension with a ceiling; only the Nether is
                   drawn. This gate sits before the opt-out check. */
                SeedRenderer.LOGGER.info(
                        "Seed Renderer skipping {}: no column model for a dimension with a ceiling",
                        serverLevel.dimension().identifier());
                return;
            }

            // The opt-out unbinds first, so a SeedGen generator still on this level wrapper does
            // not keep drawing after SeedGen is switched off.
            if (!SeedGenConfig.get().enabled || DhMixinPlugin.INERT) {
                standDownFromLevel(event.value.levelWrapper);
                /* Say why, because nothing else will tell the player which generator drew what. */
                WorldgenCompat.standDown(serverLevel.dimension(),
                        "SeedGen is switched off, so Distant Horizons is generating terrain itself."
                                + (serverLevel.getServer().isDedicatedServer()
                                ? " Switching it back on in config/seedgen.json takes effect after a "
                                + "server restart." : " Switching it back on takes effect when you "
                                + "next load a world."));
                return;
            }

            /* A world that adds terrain of its own draws from vanilla tables that do not hold it, so
               every one of those columns is coloured and built wrong rather than not at all. Stand
               down and say why. */
            final List<String> unsupported = WorldgenCompat.unsupportedContent(
                    serverLevel.getChunkSource().getGenerator());
            // An empty list means nothing unsupported was found, and binding goes ahead.
            if (!unsupported.isEmpty()) {
                standDownFromLevel(event.value.levelWrapper);
                WorldgenCompat.standDown(serverLevel.dimension(), "this world adds "
                        + String.join("; ", unsupported) + ", which SeedGen draws from vanilla tables "
                        + "and would get wrong. Distant Horizons will generate "
                        + serverLevel.dimension().identifier() + " instead.");
                return;
            }
            /* Clear any earlier stand-down for this dimension before the generator is built. */
            WorldgenCompat.clearStandDown(serverLevel.dimension());

            /* Building the generator can throw; catching here keeps world loading alive and leaves
               DH with its own generator. */
            SeedWorldGenerator generator;
            try {
                // A null result returns without registering, unbinding or a stand-down message.
                generator = SeedWorldGenerator.createOrNull(event.value.levelWrapper, serverLevel);
            } catch (RuntimeException unusable) {
                SeedRenderer.LOGGER.error("Seed Renderer could not sample {}", serverLevel.dimension(),
                        unusable);
                standDownFromLevel(event.value.levelWrapper);
                WorldgenCompat.standDown(serverLevel.dimension(), "SeedGen could not read this world's "
                        + "terrain generator (" + unusable.getClass().getSimpleName()
                        + "), so Distant Horizons is generating terrain itself.");
                return;
            }
            if (generator == null) {
                return;
            }
            // Reached only once every gate has passed and the clear above has run.
            DhApi.worldGenOverrides.registerWorldGeneratorOverride(event.value.levelWrapper, generator);

            SeedRenderer.LOGGER.info("Seed Renderer settings: {}", SeedGenConfig.get().summary());
            SeedRenderer.LOGGER.info("Seed Renderer limits: {}", ThroughputLimits.summary());
            SeedRenderer.LOGGER.info("Seed Renderer distant terrain: {}", FastDistantTerrain.summary());
            SeedRenderer.LOGGER.info("Seed Renderer world: {}",
                    WorldgenCompat.describeGenerator(serverLevel.getChunkSource().getGenerator()));
            // Integer division truncates, so 2,700,000 ns logs as 2 ms.
            SeedRenderer.LOGGER.info("Seed Renderer is now generating LODs for {} (seed {}), bound in {} ms",
                    serverLevel.dimension().identifier(), serverLevel.getSeed(),
                    (System.nanoTime() - startedAt) / 1_000_000L);
            if (serverLevel.getServer().isDedicatedServer()) {
                SeedRenderer.LOGGER.info("Seed Renderer: players with Distant Horizons receive these "
                        + "LODs through its server generation (enableDistantGeneration in "
                        + "config/DistantHorizons.toml)");
            }
        } catch (Throwable t) {
            /* Never let terrain setup take the server down with it. */
            SeedRenderer.LOGGER.error("Seed Renderer failed to install its world generator", t);
        }
    }

    /**
     * Remove SeedGen's generator from the level, so DH's own generator draws it.
     * <p>
     * A generator bound to the level that is not SeedGen's is left untouched.
     */
    @SuppressWarnings("unchecked")
    private static void standDownFromLevel(final IDhApiLevelWrapper levelWrapper) {
        try {
            // The unchecked cast on DH's per-level map is why the method suppresses warnings. Any
            // failure in here is logged as a warning and never reaches the caller.
            final HashMap<IDhApiLevelWrapper, OverrideInjector> byLevel = ((WorldGeneratorInjectorAccessor)
                    WorldGeneratorInjector.INSTANCE).seedgen$generatorsByLevel();
            final OverrideInjector injector = byLevel.get(levelWrapper);
            // No injector for this level means nothing is bound, so there is nothing to remove.
            if (injector == null) {
                return;
            }
            final IDhApiWorldGenerator bound = injector.get(IDhApiWorldGenerator.class);
            // Only SeedGen's own generator is unbound; any other generator bound here stays.
            if (bound instanceof SeedWorldGenerator) {
                injector.unbind(IDhApiWorldGenerator.class, bound);
                SeedRenderer.LOGGER.info("Seed Renderer unbound its world generator; Distant Horizons "
                        + "will generate this level itself");
            }
        } catch (Throwable t) {
            SeedRenderer.LOGGER.warn("Seed Renderer could not unbind its world generator", t);
        }
    }
}
