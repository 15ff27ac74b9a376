package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

/**
 * Collects one column as spans of blocks, written bottom-up with heights relative to the level's
 * minimum Y, and turns it into Distant Horizons' column format on {@link #flush}. An instance
 * belongs to one thread and is reused from column to column and section to section.
 */
public final class ColumnWriter {
    /** Distinct block and biome pairs remembered per section before the id map is asked directly. */
    private static final int ID_MEMO = 32;

    private static final LongAdder COLUMNS = new LongAdder();
    private static final LongAdder POINTS = new LongAdder();
    private static final LongAdder MERGED = new LongAdder();

    private final int defaultBlockLight;
    private final int defaultSkyLight;

    // The open column, one entry per span, bottom first.
    private int count;
    private int[] bottoms = new int[32];
    private int[] tops = new int[32];
    private byte[] blockLights = new byte[32];
    private byte[] skyLights = new byte[32];
    private IDhApiBlockStateWrapper[] blocks = new IDhApiBlockStateWrapper[32];
    private IDhApiBiomeWrapper[] biomes = new IDhApiBiomeWrapper[32];

    private EDhApiWorldGenerationStep step = EDhApiWorldGenerationStep.LIGHT;
    // Ids already taken from this section's map, so repeated pairs skip its hash lookup.
    private final IDhApiBlockStateWrapper[] memoBlocks = new IDhApiBlockStateWrapper[ID_MEMO];
    private final IDhApiBiomeWrapper[] memoBiomes = new IDhApiBiomeWrapper[ID_MEMO];
    private final int[] memoIds = new int[ID_MEMO];
    private int memoCount;

    /** The lights a span gets when its caller names none. */
    public ColumnWriter(int blockLight, int skyLight) {
        this.defaultBlockLight = blockLight;
        this.defaultSkyLight = skyLight;
    }

    /**
     * Starts a section: every column flushed until the next call is tagged with {@code step}, and
     * ids are taken from this section's own map.
     */
    public void beginSection(FullDataSourceV2 section, EDhApiWorldGenerationStep step) {
        this.step = step;
        this.count = 0;
        Arrays.fill(memoBlocks, 0, memoCount, null);
        Arrays.fill(memoBiomes, 0, memoCount, null);
        this.memoCount = 0;
    }

    /** Adds the span [bottom, top) with the default lights. */
    public void add(int bottom, int top, IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome) {
        add(bottom, top, block, biome, defaultBlockLight, defaultSkyLight);
    }

    /** Adds the span [bottom, top) with the default block light and the given sky light. */
    public void add(int bottom, int top, IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome, int skyLight) {
        add(bottom, top, block, biome, defaultBlockLight, skyLight);
    }

    /**
     * Adds the span [bottom, top), directly above the previous one. An empty span adds nothing, and
     * a span that continues the previous one with the same block, biome and lights extends it.
     */
    public void add(int bottom, int top, IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome, int blockLight, int skyLight) {
        if (top <= bottom) {
            return;
        }
        if (count > 0) {
            int last = count - 1;
            if (tops[last] == bottom && blocks[last] == block && biomes[last] == biome
                    && blockLights[last] == blockLight && skyLights[last] == skyLight) {
                tops[last] = top;
                MERGED.increment();
                return;
            }
        }
        if (count == bottoms.length) {
            grow();
        }
        bottoms[count] = bottom;
        tops[count] = top;
        blocks[count] = block;
        biomes[count] = biome;
        blockLights[count] = (byte) blockLight;
        skyLights[count] = (byte) skyLight;
        count++;
    }

    private void grow() {
        int size = bottoms.length * 2;
        bottoms = Arrays.copyOf(bottoms, size);
        tops = Arrays.copyOf(tops, size);
        blocks = Arrays.copyOf(blocks, size);
        biomes = Arrays.copyOf(biomes, size);
        blockLights = Arrays.copyOf(blockLights, size);
        skyLights = Arrays.copyOf(skyLights, size);
    }

    /**
     * Writes the open column into {@code section} at column (x, z) and starts the next one. Distant
     * Horizons keeps columns top-down, so the spans are written highest first. Storing a column
     * does not clear the section's empty flag, so this clears it.
     */
    public void flush(FullDataSourceV2 section, int x, int z) {
        // setSingleColumn keeps the list itself, so every column needs its own.
        LongArrayList column = new LongArrayList(count);
        for (int i = count - 1; i >= 0; i--) {
            try {
                column.add(FullDataPointUtil.encode(idOf(section, blocks[i], biomes[i]),
                        tops[i] - bottoms[i], bottoms[i], blockLights[i], skyLights[i]));
            } catch (DataCorruptedException corrupt) {
                throw new IllegalStateException("Seed Renderer wrote a span Distant Horizons cannot hold: ["
                        + bottoms[i] + ", " + tops[i] + ") at column " + x + ", " + z, corrupt);
            }
        }
        section.setSingleColumn(column, x, z, step, EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS);
        section.isEmpty = false;
        COLUMNS.increment();
        POINTS.add(count);
        // Drops the references so wrappers of a closed level are not held by a pool thread.
        Arrays.fill(blocks, 0, count, null);
        Arrays.fill(biomes, 0, count, null);
        count = 0;
    }

    private int idOf(FullDataSourceV2 section, IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome) {
        for (int i = 0; i < memoCount; i++) {
            if (memoBlocks[i] == block && memoBiomes[i] == biome) {
                return memoIds[i];
            }
        }
        // DH's wrapper factory hands out its core wrappers, which are the map's key types.
        int id = section.mapping.addIfNotPresentAndGetId((IBiomeWrapper) biome, (IBlockStateWrapper) block);
        if (memoCount < ID_MEMO) {
            memoBlocks[memoCount] = block;
            memoBiomes[memoCount] = biome;
            memoIds[memoCount++] = id;
        }
        return id;
    }

    /** What every writer wrote so far, for the [dhstats] line. */
    public static String summary() {
        long columns = COLUMNS.sum();
        long points = POINTS.sum();
        return String.format(Locale.ROOT, "writer: %d columns, %.1f points/col, %d spans merged",
                columns, (double) points / Math.max(1L, columns), MERGED.sum());
    }
}
