// Stand-in for Distant Horizons' FullDataSourceV2: a section's 64x64 columns of packed data points.
package com.seibel.distanthorizons.core.dataObjects.fullData.sources;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;
import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * One LOD section: WIDTH x WIDTH columns, each a top-down list of {@link FullDataPointUtil} longs whose
 * ids index {@link #mapping}, with a generation step and compression mode per column. The section
 * position packs the section detail level in bits 0-7, X in 8-35 and Z in 36-63.
 */
public class FullDataSourceV2 implements IDhApiFullDataSource {

    public static final int WIDTH = 64;

    public final FullDataPointIdMap mapping;
    public final LongArrayList[] dataPoints = new LongArrayList[WIDTH * WIDTH];
    public final ByteArrayList columnGenerationSteps = new ByteArrayList(new byte[WIDTH * WIDTH]);
    public final ByteArrayList columnWorldCompressionMode = new ByteArrayList(new byte[WIDTH * WIDTH]);
    public boolean isEmpty;
    private final long pos;

    private FullDataSourceV2(final long pos) {
        this.pos = pos;
        this.mapping = new FullDataPointIdMap();
        for (int i = 0; i < dataPoints.length; i++) {
            dataPoints[i] = new LongArrayList();
        }
    }

    /** A section with no data, every column at step EMPTY. */
    public static FullDataSourceV2 createEmpty(final long pos) {
        final FullDataSourceV2 source = new FullDataSourceV2(pos);
        source.isEmpty = true;
        return source;
    }

    public long getPos() {
        return pos;
    }

    /** x-major: {@code relX * WIDTH + relZ}. */
    public static int relativePosToIndex(final int relX, final int relZ) throws IndexOutOfBoundsException {
        if (relX < 0 || relZ < 0 || relX >= WIDTH || relZ >= WIDTH) {
            throw new IndexOutOfBoundsException("Relative position [" + relX + ", " + relZ + "] is outside the section");
        }
        return relX * WIDTH + relZ;
    }

    public LongArrayList getColumnAtRelPos(final int relX, final int relZ) {
        return dataPoints[relativePosToIndex(relX, relZ)];
    }

    /** Keeps the list itself (no copy) with its step and mode; {@link #isEmpty} is left as it is. */
    public void setSingleColumn(final LongArrayList longArray, final int relX, final int relZ,
            final EDhApiWorldGenerationStep worldGenStep, final EDhApiWorldCompressionMode worldCompressionMode) {
        final int index = relativePosToIndex(relX, relZ);
        dataPoints[index] = longArray;
        columnGenerationSteps.set(index, worldGenStep.value);
        columnWorldCompressionMode.set(index, worldCompressionMode.value);
    }

    /**
     * Merges the input's generated columns (step not EMPTY) over this section's, re-numbering their ids
     * into this mapping; columns at EMPTY are passed over.
     *
     * @return whether any column changed
     */
    public boolean updateFromDataSource(final FullDataSourceV2 input) {
        if (input.mapping.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (int index = 0; index < dataPoints.length; index++) {
            final byte step = input.columnGenerationSteps.getByte(index);
            if (step == EDhApiWorldGenerationStep.EMPTY.value) {
                continue;
            }
            final LongArrayList column = new LongArrayList(input.dataPoints[index].size());
            for (long point : input.dataPoints[index]) {
                final int id = FullDataPointUtil.getId(point);
                final int ownId = mapping.addIfNotPresentAndGetId(input.mapping.getBiomeWrapper(id), input.mapping.getBlockStateWrapper(id));
                column.add(point & ~(long) Integer.MAX_VALUE | ownId);
            }
            dataPoints[index] = column;
            columnGenerationSteps.set(index, step);
            columnWorldCompressionMode.set(index, input.columnWorldCompressionMode.getByte(index));
            changed = true;
        }
        isEmpty &= !changed;
        return changed;
    }

    @Override
    public int getWidthInDataColumns() {
        return WIDTH;
    }
}
