// Stand-in for Minecraft's BuiltInRegistries: the game-wide block registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Registries shared by every world. */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);

    static {
        // Fills BLOCK with the vanilla blocks whichever class is touched first.
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
