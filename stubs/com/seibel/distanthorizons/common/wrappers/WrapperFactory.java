// Stand-in for Distant Horizons' wrapper factory: makes DH wrappers from Minecraft objects.
package com.seibel.distanthorizons.common.wrappers;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper;
import com.seibel.distanthorizons.common.wrappers.world.BiomeWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Wraps {@code [BlockState]} and {@code [Holder<Biome>]} arrays; a level wrapper DH did not make is refused. */
public final class WrapperFactory implements IDhApiWrapperFactory {

    public static final WrapperFactory INSTANCE = new WrapperFactory();

    private WrapperFactory() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public IDhApiBiomeWrapper getBiomeWrapper(final Object[] objectArray, final IDhApiLevelWrapper levelWrapper) {
        return BiomeWrapper.getBiomeWrapper((Holder<Biome>) only(objectArray, levelWrapper));
    }

    @Override
    public IDhApiBlockStateWrapper getBlockStateWrapper(final Object[] objectArray, final IDhApiLevelWrapper levelWrapper) {
        return BlockStateWrapper.fromBlockState((BlockState) only(objectArray, levelWrapper));
    }

    @Override
    public IDhApiBlockStateWrapper getAirBlockStateWrapper() {
        return BlockStateWrapper.fromBlockState(Blocks.AIR.defaultBlockState());
    }

    private static Object only(final Object[] objectArray, final IDhApiLevelWrapper levelWrapper) {
        if (!(levelWrapper instanceof ServerLevelWrapper) || objectArray.length != 1) {
            throw new ClassCastException("Expected one Minecraft object and a level wrapper made by Distant Horizons");
        }
        return objectArray[0];
    }
}
