/*
 * Checks the surface blocks SurfaceBlocks chooses by biome and height, with the lithosphere shore
 * mode off and on, using biomes registered in a local registry.
 */
package mobius.seedrenderer.dh;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SurfaceBlocksTest {
    /**
     * A fresh registry for each test instance; biome registers a key when it is needed and returns
     * its holder.
     */
    private final Registry<Biome> biomes = new Registry<>(Registries.BIOME);

    private Holder<Biome> biome(ResourceKey<Biome> key) {
        return biomes.register(key, new Biome(0.5f));
    }

    @AfterEach
    void seaLevelBack() {
        // The shore mode and sea level are static, so after each test they go back to off at 63.
        SurfaceBlocks.useLithosphereShores(false, 63);
    }

    @Test
    void taigaIsGrassOnDirtAndSnowsHighUp() {
        SurfaceBlocks.useLithosphereShores(false, 63);
        SurfaceBlocks.Surface taiga = new SurfaceBlocks().surfaceFor(biome(Biomes.TAIGA));

        assertTrue(taiga.surfaceAt(70).is(Blocks.GRASS_BLOCK));
        assertTrue(taiga.fillerAt(70).is(Blocks.DIRT));
        assertTrue(taiga.surfaceAt(40).is(Blocks.DIRT), "grass does not grow under water");
        // 0.25 cools below freezing 80 blocks above y 80.
        assertTrue(taiga.surfaceAt(170).is(Blocks.SNOW_BLOCK));
        assertFalse(taiga.bandedAt(170));
    }

    @Test
    void badlandsBandAboveTheRedSandAndLithosphereMakesBeachesStony() {
        SurfaceBlocks.useLithosphereShores(true, 63);
        SurfaceBlocks palette = new SurfaceBlocks();
        SurfaceBlocks.Surface badlands = palette.surfaceFor(biome(Biomes.BADLANDS));
        // At 70 the badlands show plain red sand; by 90 the banded layers have begun.
        assertFalse(badlands.bandedAt(70));
        assertTrue(badlands.surfaceAt(70).is(Blocks.RED_SAND));
        assertTrue(badlands.bandedAt(90));

        SurfaceBlocks.Surface beach = palette.surfaceFor(biome(Biomes.BEACH));
        // With lithosphere shores on, a beach just above sea level is stone and has no trees.
        assertTrue(beach.surfaceAt(64).is(Blocks.STONE));
        assertNull(beach.trees());
    }
}
