// The example host's Distant Horizons side: what DH does around the mod (start-up, level load and
// world unload events, asking the bound generator for LOD sections). Loaded only when DH is there.
package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiWorldUnloadEvent;
import com.seibel.distanthorizons.common.wrappers.gui.ConfigScreen;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.external.methods.config.DhApiConfig;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;
import com.seibel.distanthorizons.coreapi.DependencyInjection.ApiEventInjector;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerLevel;

/** DH's part in the example: it starts, loads levels, generates sections and prints them. */
final class DistantHorizons {

    /** DH's smallest section detail level: a section of data detail 0 is 64 blocks wide. */
    private static final int SECTION_MINIMUM_DETAIL_LEVEL = 6;
    /** Characters for the blocks seen most, so a map reads at a glance; others get letters, none of these. */
    private static final Map<String, Character> KNOWN = Map.ofEntries(
            Map.entry("minecraft:water", '~'), Map.entry("minecraft:lava", '='),
            Map.entry("minecraft:grass_block", '"'), Map.entry("minecraft:sand", '.'),
            Map.entry("minecraft:stone", '#'), Map.entry("minecraft:snow_block", '*'),
            Map.entry("minecraft:snow", ','), Map.entry("minecraft:ice", 'i'),
            Map.entry("minecraft:kelp_plant", 'k'), Map.entry("minecraft:netherrack", 'n'),
            Map.entry("minecraft:end_stone", 'e'), Map.entry("minecraft:obsidian", 'O'),
            Map.entry("minecraft:bedrock", 'B'));
    private static final String SPARE = "ACDEFGHIJKLMNPQRSUVWXYZabcdfghjlmopqrstuvwxyz0123456789!$%&+?@";

    private DistantHorizons() {
    }

    /** DH starts: its configs, wrapper factory and thread pools. */
    static void start(final boolean refusesOverride) {
        if (refusesOverride) {
            DhApi.Delayed.configs = new DhApiConfig(false);
        }
        SharedApi.init();
    }

    /** DH loads a level and tells every listener. */
    static void loadLevel(final ServerLevel level) {
        ApiEventInjector.INSTANCE.fireAllEvents(DhApiLevelLoadEvent.class,
                new DhApiLevelLoadEvent.EventParam(ServerLevelWrapper.getWrapper(level)));
    }

    /** DH's world unload event. */
    static void unloadWorld() {
        ApiEventInjector.INSTANCE.fireAllEvents(DhApiWorldUnloadEvent.class, new DhApiWorldUnloadEvent.EventParam());
    }

    /** Lets DH's world-gen threads go. */
    static void stop() {
        ThreadPoolUtil.getWorldGenExecutor().shutdown();
    }

    static Screen configScreen() {
        return new ConfigScreen(null);
    }

    static String renderDistance() {
        IDhApiConfigValue<Integer> value = DhApi.Delayed.configs.graphics().chunkRenderDistance();
        return value.getValue() + " chunks (DH's own setting " + value.getTrueValue() + ")";
    }

    /** Asks the generator bound to the level for {@code count} sections eastwards, as DH's queue does. */
    static void generate(final ServerLevel level, final int blockX, final int blockZ, final int detail,
            final int count, final boolean print) throws Exception {
        ServerLevelWrapper wrapper = ServerLevelWrapper.getWrapper(level);
        IDhApiWorldGenerator generator = WorldGeneratorInjector.INSTANCE.get(wrapper);
        String name = wrapper.getDimensionName();
        if (generator == null) {
            System.out.println("[DH] no generator bound for " + name + "; DH generates it itself");
            return;
        }
        System.out.println("[DH] " + name + ": generator " + generator.getClass().getSimpleName()
                + " serves detail " + generator.getSmallestDataDetailLevel() + ".."
                + generator.getLargestDataDetailLevel());
        if (detail > generator.getLargestDataDetailLevel()) {
            System.out.println("[DH] detail " + detail + " is past what the generator serves; DH does not ask for it");
            return;
        }
        int width = FullDataSourceV2.WIDTH << detail;
        int lodX = Math.floorDiv(blockX, width);
        int lodZ = Math.floorDiv(blockZ, width);
        // DH queues every request on its world-gen executor and takes each section when it is done.
        List<FullDataSourceV2> sections = new ArrayList<>();
        List<CompletableFuture<Void>> requests = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FullDataSourceV2 section = FullDataSourceV2.createEmpty(
                    sectionPos(SECTION_MINIMUM_DETAIL_LEVEL + detail, lodX + i, lodZ));
            sections.add(section);
            requests.add(generator.generateLod((lodX + i) * width / 16, lodZ * width / 16,
                    lodX + i, lodZ, (byte) detail, section, EDhApiDistantGeneratorMode.FEATURES,
                    ThreadPoolUtil.getWorldGenExecutor(), result -> { }));
        }
        for (int i = 0; i < count; i++) {
            requests.get(i).get();
            if (print) {
                print(sections.get(i), (lodX + i) * width, lodZ * width, detail, width, wrapper.hasCeiling());
            }
        }
    }

    /** DH's section position: detail in bits 0-7, X in bits 8-35, Z in bits 36-63. */
    private static long sectionPos(final int sectionDetail, final int x, final int z) {
        return (sectionDetail & 0xFFL) | ((x & 0xFFFFFFFL) << 8) | ((z & 0xFFFFFFFL) << 36);
    }

    /**
     * One character per column for its topmost non-air block (under a ceiling, the topmost below the
     * roof's first opening), north at the top, with a legend.
     */
    private static void print(final FullDataSourceV2 section, final int minX, final int minZ, final int detail,
            final int width, final boolean ceiling) {
        System.out.println("[DH] section x " + minX + ".." + (minX + width - 1) + ", z " + minZ + ".."
                + (minZ + width - 1) + ", " + (1 << detail) + " blocks per column"
                + (section.isEmpty ? ", empty" : ""));
        Map<String, Character> legend = new LinkedHashMap<>();
        for (int z = 0; z < FullDataSourceV2.WIDTH; z++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < FullDataSourceV2.WIDTH; x++) {
                row.append(topBlock(section, x, z, legend, ceiling));
            }
            System.out.println("  " + row);
        }
        StringBuilder key = new StringBuilder("  legend:");
        legend.forEach((block, c) -> key.append(' ').append(c).append('=').append(block.replace("minecraft:", "")));
        System.out.println(key);
        // What the tops hide (kelp under water, clay bands, buried ores of stone), by column count.
        Map<String, Integer> below = new TreeMap<>();
        for (int i = 0; i < FullDataSourceV2.WIDTH * FullDataSourceV2.WIDTH; i++) {
            LongArrayList column = section.getColumnAtRelPos(i / FullDataSourceV2.WIDTH, i % FullDataSourceV2.WIDTH);
            for (int p = 0; column != null && p < column.size(); p++) {
                var block = section.mapping.getBlockStateWrapper(FullDataPointUtil.getId(column.getLong(p)));
                if (!block.isAir() && !legend.containsKey(block.getSerialString())) {
                    below.merge(block.getSerialString().replace("minecraft:", ""), 1, Integer::sum);
                }
            }
        }
        System.out.println("  below the tops: " + below);
    }

    private static char topBlock(final FullDataSourceV2 section, final int x, final int z,
            final Map<String, Character> legend, final boolean ceiling) {
        LongArrayList column = section.getColumnAtRelPos(x, z);
        if (column == null) {
            return ' ';
        }
        // A column is stored top-down, so the first non-air point is the top; under a ceiling the
        // roof and the air beneath it are passed first.
        int roof = 0;
        boolean inRoof = ceiling;
        for (int i = 0; i < column.size(); i++) {
            var block = section.mapping.getBlockStateWrapper(FullDataPointUtil.getId(column.getLong(i)));
            if (inRoof) {
                inRoof = !block.isAir();
                roof = inRoof ? roof : i;
            } else if (!block.isAir()) {
                String name = block.getSerialString();
                return legend.computeIfAbsent(name, n -> KNOWN.getOrDefault(n, SPARE.charAt(legend.size() % SPARE.length())));
            }
        }
        return roof > 0 || !ceiling ? ' ' : topBlock(section, x, z, legend, false);
    }
}
