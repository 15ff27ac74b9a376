// Stand-in for Minecraft's Block: a block type with one default state.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** A block type. Its id lives in {@link BuiltInRegistries#BLOCK}. */
public class Block {
    private final BlockState defaultState;

    public Block() {
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Registers a block under an id in the block registry and returns it. */
    public static Block register(Identifier id, Block block) {
        BuiltInRegistries.BLOCK.register(id, block);
        return block;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
