/*
 * Exercises SeedWorldGenBinding's level-load gates, the reasons recorded through WorldgenCompat
 * when it stands aside, and how those reasons reach players. It also covers the extended render
 * distance pushed into DH's config and the throughput preset snapshot. DH and the platform start
 * once for the class, and each test fires load events through load, which builds a new binding per
 * call. State lives in the SeedGenConfig singleton and WorldgenCompat's stand-down records, so
 * restore puts both back after every test.
 */
package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiWorldUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.platform.Services;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The binding's gates and the reasons told, the extended distance, the limits. */
class SeedWorldGenBindingTest {

    /**
     * Every dimension a test may load, so restore can clear each one's stand-down record.
     */
    private static final List<ResourceKey<Level>> DIMENSIONS =
            List.of(Level.OVERWORLD, Level.NETHER, Level.END, MinecraftServer.CAVERNS);

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        System.setProperty("fabric.configDir", dir.toString());
        Services.install(new FabricPlatform());
        SharedApi.init();
    }

    @AfterEach
    void restore() {
        SeedGenConfig config = SeedGenConfig.get();
        config.enabled = true;
        config.extendedDistanceChunks = 0;
        // Config and stand-down records are shared statics; resetting them keeps one test's gate
        // outcome from leaking into the next.
        DIMENSIONS.forEach(WorldgenCompat::clearStandDown);
    }

    private static ServerLevel load(final MinecraftServer server, final ResourceKey<Level> dimension) {
        ServerLevel level = server.getLevel(dimension);
        // Fires the load event as DH would, then returns the underlying level so callers can look
        // up what was bound to it.
        new SeedWorldGenBinding().onLevelLoad(new DhApiEventParam<>(
                new DhApiLevelLoadEvent.EventParam(ServerLevelWrapper.getWrapper(level))));
        return level;
    }

    @Test
    void gatesStandAsideInOrderAndSayWhy() {
        SeedGenConfig.get().enabled = false;
        // The ceiling gate comes first: a skipped dimension is not "switched off".
        load(new MinecraftServer(1L, false, "vanilla"), MinecraftServer.CAVERNS);
        // Nothing is recorded for the caverns even though SeedGen is switched off.
        assertEquals(List.of(), WorldgenCompat.standDownReasons());
        // The opt-out comes before the content check.
        load(new MinecraftServer(1L, false, "foreign-biome"), Level.OVERWORLD);
        // The foreign-biome world would also fail the content check, yet the recorded reason is
        // the switch-off one.
        assertEquals(List.of("SeedGen is switched off, so Distant Horizons is generating terrain itself."
                + " Switching it back on takes effect when you next load a world."), WorldgenCompat.standDownReasons());

        SeedGenConfig.get().enabled = true;
        load(new MinecraftServer(1L, true, "foreign-block"), Level.OVERWORLD);
        // With the switch back on, the same overworld now stands down because of its foreign
        // content.
        assertTrue(WorldgenCompat.standDownReasons().get(0).startsWith("this world adds "));
        // A non-noise generator is left to DH without a reason to tell.
        WorldgenCompat.clearStandDown(Level.OVERWORLD);
        ServerLevel flat = load(new MinecraftServer(1L, false, "flat"), Level.OVERWORLD);
        assertEquals(List.of(), WorldgenCompat.standDownReasons());
        // Nothing is bound for the flat world, so WorldGeneratorInjector has no generator for it.
        assertNull(WorldGeneratorInjector.INSTANCE.get(ServerLevelWrapper.getWrapper(flat)));
        // Past every gate, SeedGen's generator is bound.
        ServerLevel level = load(new MinecraftServer(7L, true, "vanilla"), Level.OVERWORLD);
        assertInstanceOf(SeedWorldGenerator.class, WorldGeneratorInjector.INSTANCE.get(ServerLevelWrapper.getWrapper(level)));
    }

    @Test
    void hostedPlayerHearsEachReasonOnceAndDedicatedNone() {
        SeedGenConfig.get().enabled = false;
        MinecraftServer hosted = new MinecraftServer(2L, false, "vanilla");
        load(hosted, Level.OVERWORLD);
        ServerPlayer player = new ServerPlayer(load(hosted, Level.END), "Alex");
        // Captured while SeedGen is still off, before Sam's server is loaded below.
        List<String> reasons = WorldgenCompat.standDownReasons();
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // System.out becomes an auto-flushing buffer and is put back in finally, so a failing
        // greet cannot leave output redirected.
        System.setOut(new PrintStream(chat, true));
        try {
            SeedRenderer.greet(player);
            SeedRenderer.greet(new ServerPlayer(load(new MinecraftServer(2L, true, "vanilla"), Level.END), "Sam"));
        } finally {
            System.setOut(out);
        }
        // The stand-in player prints each chat line it is sent.
        assertEquals(List.of("[chat to Alex] [SeedGen] " + reasons.get(0)), chat.toString().lines().toList());
    }

    @Test
    void extendedDistanceOverridesDhWhileHostedAndClearsOnUnload() {
        IDhApiConfigValue<Integer> distance = DhApi.Delayed.configs.graphics().chunkRenderDistance();
        SeedGenConfig.get().extendedDistanceChunks = 8192;
        load(new MinecraftServer(3L, false, "vanilla"), MinecraftServer.CAVERNS);
        // Loading the caverns, which the ceiling gate skips for generation, still applies the
        // extended distance to DH's chunk render distance.
        assertEquals(8192, distance.getApiValue());
        SeedGenConfig.get().extendedDistanceChunks = 16384;
        // A settings change is pushed to DH without loading a level again.
        ExtendedRenderDistance.onSettingChanged();
        assertEquals(16384, distance.getApiValue());
        new ExtendedRenderDistance().onWorldUnload(new DhApiEventParam<>(new DhApiWorldUnloadEvent.EventParam()));
        // After world unload the API override is null again.
        assertNull(distance.getApiValue());
    }

    @Test
    void presetIsReadOnceUntilRestart() {
        SeedGenConfig config = SeedGenConfig.get();
        SeedGenConfig.Throughput preset = config.throughput;
        String limits = ThroughputLimits.summary();
        // Cycles through three presets with % 3, so the new value differs from the current one.
        config.throughput = SeedGenConfig.Throughput.values()[(preset.ordinal() + 1) % 3];
        // A change on the settings screen waits for a restart.
        assertEquals(limits, ThroughputLimits.summary());
        // Put back by hand, since restore does not reset throughput.
        config.throughput = preset;
    }
}
