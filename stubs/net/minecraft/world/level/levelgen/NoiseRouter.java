// Stand-in for Minecraft's NoiseRouter: the density functions a noise generator reads.
package net.minecraft.world.level.levelgen;

/** The climate fields, the preliminary surface level and the final density of one dimension. */
public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
                          DensityFunction erosion, DensityFunction depth, DensityFunction ridges,
                          DensityFunction preliminarySurfaceLevel, DensityFunction finalDensity) {

    /** Every field mapped through the same visitor. */
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(temperature.mapAll(visitor), vegetation.mapAll(visitor), continents.mapAll(visitor),
                erosion.mapAll(visitor), depth.mapAll(visitor), ridges.mapAll(visitor),
                preliminarySurfaceLevel.mapAll(visitor), finalDensity.mapAll(visitor));
    }
}
