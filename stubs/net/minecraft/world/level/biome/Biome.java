// Stand-in for Minecraft's Biome: a biome's climate values.
package net.minecraft.world.level.biome;

/** A biome: its base temperature and downfall. */
public final class Biome {
    private final float baseTemperature;
    private final float downfall;

    public Biome(float baseTemperature, float downfall) {
        this.baseTemperature = baseTemperature;
        this.downfall = downfall;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public float getDownfall() {
        return downfall;
    }

    /** Whether rain falls as snow here at the base temperature. */
    public boolean coldEnoughToSnow() {
        return baseTemperature < 0.15F;
    }
}
