// Stand-in for Distant Horizons' FullDataPointIdMap: the (biome, block) pairs a section's ids stand for.
package com.seibel.distanthorizons.core.dataObjects.fullData;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Gives each distinct (biome, block) pair in a section an id, in order of first use. */
public class FullDataPointIdMap {

    private record Entry(IBiomeWrapper biome, IBlockStateWrapper blockState) {
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Map<Entry, Integer> idByEntry = new HashMap<>();

    /** Note the order: biome first. */
    public synchronized int addIfNotPresentAndGetId(final IBiomeWrapper biome, final IBlockStateWrapper blockState) {
        return idByEntry.computeIfAbsent(new Entry(biome, blockState), entry -> {
            entries.add(entry);
            return entries.size() - 1;
        });
    }

    public synchronized IBlockStateWrapper getBlockStateWrapper(final int id) {
        return entries.get(id).blockState();
    }

    public synchronized IBiomeWrapper getBiomeWrapper(final int id) {
        return entries.get(id).biome();
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }
}
