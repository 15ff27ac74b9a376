// Stand-in for Distant Horizons' block state wrapper: one per BlockState, so equal states share an id.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** Wraps a BlockState; one instance per state. */
public final class BlockStateWrapper implements IBlockStateWrapper {

    private static final Map<BlockState, BlockStateWrapper> WRAPPERS = new ConcurrentHashMap<>();

    private final BlockState state;

    private BlockStateWrapper(final BlockState state) {
        this.state = state;
    }

    public static BlockStateWrapper fromBlockState(final BlockState state) {
        return WRAPPERS.computeIfAbsent(state, BlockStateWrapper::new);
    }

    @Override
    public Object getWrappedMcObject() {
        return state;
    }

    @Override
    public boolean isAir() {
        return state.isAir();
    }

    @Override
    public String getSerialString() {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }
}
