package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps SeedGen's approximations from replacing real terrain when Distant Horizons saves a
 * generated section over one it already holds.
 *
 * <p>A DH mixin calls {@link #protect} just before DH merges an incoming section into the saved
 * one. Where the world's own generation has produced a chunk ({@link VisitedTerrainListener}) and
 * the saved section already holds that column, the incoming column is dropped, so the merge keeps
 * the real one.
 */
public final class DurableSaveGuard {
    /** Section detail level whose columns are single blocks. */
    private static final int SECTION_BLOCK_DETAIL_LEVEL = 6;

    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicLong KEPT = new AtomicLong();

    private DurableSaveGuard() {
    }

    /**
     * Drops from {@code incoming} every column that would replace real terrain in {@code saved}.
     *
     * <p>Only a whole generated section saved onto its own position is an approximation: DH's own
     * chunk data arrives a chunk at a time and leaves the section's other columns empty.
     */
    public static void protect(final FullDataSourceV2 saved, final FullDataSourceV2 incoming) {
        if (incoming == null || incoming.getPos() != saved.getPos() || !wholeSection(incoming)) {
            return;
        }
        CHECKED.incrementAndGet();
        long pos = saved.getPos();
        int detail = (int) (pos & 0xFF);
        // Positions are in units of the section's own width; long keeps far coarse sections exact.
        long sectionBlocks = 1L << detail;
        long columnBlocks = 1L << Math.max(0, detail - SECTION_BLOCK_DETAIL_LEVEL);
        long minBlockX = sectionX(pos) * sectionBlocks;
        long minBlockZ = sectionZ(pos) * sectionBlocks;
        LongArrayList chunks = VisitedTerrainListener.within(Math.floorDiv(minBlockX, 16),
                Math.floorDiv(minBlockZ, 16), Math.max(1L, sectionBlocks / 16));
        // A chunk covers 16 / columnBlocks columns a side, or part of one coarse column.
        int columnsPerChunk = (int) Math.max(1L, 16L / columnBlocks);
        for (long chunk : chunks) {
            int firstX = (int) ((VisitedTerrainListener.chunkX(chunk) * 16L - minBlockX) / columnBlocks);
            int firstZ = (int) ((VisitedTerrainListener.chunkZ(chunk) * 16L - minBlockZ) / columnBlocks);
            for (int relX = firstX; relX < firstX + columnsPerChunk; relX++) {
                for (int relZ = firstZ; relZ < firstZ + columnsPerChunk; relZ++) {
                    keepSaved(saved, incoming, relX, relZ);
                }
            }
        }
    }

    private static void keepSaved(final FullDataSourceV2 saved, final FullDataSourceV2 incoming,
            final int relX, final int relZ) {
        int index = FullDataSourceV2.relativePosToIndex(relX, relZ);
        // Several chunks can share one coarse column; a column already dropped is counted once.
        if (saved.columnGenerationSteps.getByte(index) == EDhApiWorldGenerationStep.EMPTY.value
                || incoming.columnGenerationSteps.getByte(index) == EDhApiWorldGenerationStep.EMPTY.value) {
            return;
        }
        // An empty column at step EMPTY is what DH's merge passes over.
        incoming.setSingleColumn(new LongArrayList(), relX, relZ, EDhApiWorldGenerationStep.EMPTY,
                EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS);
        KEPT.incrementAndGet();
    }

    private static boolean wholeSection(final FullDataSourceV2 source) {
        for (int i = 0; i < source.columnGenerationSteps.size(); i++) {
            if (source.columnGenerationSteps.getByte(i) == EDhApiWorldGenerationStep.EMPTY.value) {
                return false;
            }
        }
        return true;
    }

    /** DH's section position: X in bits 8-35 and Z in bits 36-63, both signed. */
    static long sectionX(final long pos) {
        return (pos << 28) >> 36;
    }

    static long sectionZ(final long pos) {
        return pos >> 36;
    }

    /** What the guard has checked and kept so far. */
    public static String summary() {
        return "saveGuard " + CHECKED.get() + " sections checked, " + KEPT.get() + " real columns kept";
    }
}
