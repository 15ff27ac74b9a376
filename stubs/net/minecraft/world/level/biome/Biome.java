// Stand-in for Minecraft's Biome: a biome's climate.
package net.minecraft.world.level.biome;

/** A biome: its base temperature. */
public final class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }
}
