// Stand-in worldgen data: the routers of the stand-in overworld, Nether and End (own design, not the game's).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import static net.minecraft.world.level.levelgen.DensityFunctions.*;
import static net.minecraft.world.level.levelgen.DensityFunctions.Marker.Type.*;

/**
 * Builds the three dimensions' noise routers. The named parts go into the world's density function
 * registry and the routers reach them through {@link DensityFunctions.HolderHolder}s, as a data pack's do.
 *
 * <p>Overworld: the surface height comes from continentalness, erosion and ridges ({@link #overworldSurface});
 * the final density is {@code ADD(MIN(terrain, caves), floor)}. Nether: caverns between a solid floor and
 * ceiling. End: the island field on erosion, tapered into floating lenses.
 */
public final class NoiseRouterData {
    /** Density gained per block below the surface. */
    private static final double DENSITY_PER_BLOCK = 0.04;
    /** Lowest island value: the void. */
    public static final double END_VOID = -0.84375;
    /** Highest island value: the middle of the central island. */
    public static final double END_PEAK = 0.5625;

    private NoiseRouterData() {
    }

    /** Registers the named parts of every dimension's router. */
    public static void bootstrap(Registry<DensityFunction> registry) {
        DensityFunction continents = register(registry, "overworld/continents",
                marked(Cache2D, noise("continentalness", 7, 1.0 / 1600.0, 0.0, 1.0)));
        DensityFunction erosion = register(registry, "overworld/erosion",
                marked(Cache2D, noise("erosion", 5, 1.0 / 800.0, 0.0, 1.0)));
        DensityFunction ridges = register(registry, "overworld/ridges",
                marked(Cache2D, noise("ridges", 5, 1.0 / 500.0, 0.0, 1.0)));
        DensityFunction offset = register(registry, "overworld/offset",
                marked(FlatCache, new SurfaceHeight(continents, erosion, ridges)));
        // (surface - y) / 128
        register(registry, "overworld/depth",
                marked(CacheOnce, mul(constant(1.0 / 128.0), add(offset, yClampedGradient(-64, 320, 64.0, -320.0)))));
        register(registry, "end/islands", marked(Cache2D, new EndIslands(0L, false)));
    }

    private static DensityFunction register(Registry<DensityFunction> registry, String path, DensityFunction function) {
        Holder<DensityFunction> holder = registry.register(Identifier.withDefaultNamespace(path), function);
        return new DensityFunctions.HolderHolder(holder);
    }

    private static DensityFunction named(Registry<DensityFunction> registry, String path) {
        return new DensityFunctions.HolderHolder(registry.get(Identifier.withDefaultNamespace(path)).orElseThrow());
    }

    /** The overworld's router. */
    public static NoiseRouter overworld(Registry<DensityFunction> registry) {
        DensityFunction continents = named(registry, "overworld/continents");
        DensityFunction erosion = named(registry, "overworld/erosion");
        DensityFunction ridges = named(registry, "overworld/ridges");
        DensityFunction offset = named(registry, "overworld/offset");
        DensityFunction depth = named(registry, "overworld/depth");
        DensityFunction shape = mul(depth, constant(128.0 * DENSITY_PER_BLOCK));
        // Low erosion (mountains) makes the surface more jagged.
        DensityFunction jaggedness = add(constant(0.12), clamp(mul(erosion, constant(-0.35)), 0.0, 0.3));
        DensityFunction detail = marked(CacheAllInCell, noise("terrain_detail", 4, 1.0 / 96.0, 1.0 / 64.0, 1.0));
        DensityFunction terrain = interpolated(add(shape, mul(detail, jaggedness)));
        // Tunnels where the spaghetti noise is near zero, caverns where the cheese noise is low; pushed
        // solid in the top blocks below the surface so few caves open to the sky.
        DensityFunction spaghetti = add(mul(abs(noise("cave_spaghetti", 2, 1.0 / 90.0, 1.0 / 60.0, 1.0)),
                constant(14.0)), constant(-0.7));
        DensityFunction cheese = mul(add(noise("cave_cheese", 3, 1.0 / 140.0, 1.0 / 90.0, 1.0), constant(0.6)),
                constant(4.0));
        DensityFunction cover = clamp(add(constant(1.5), mul(depth, constant(-128.0 * 0.15))), 0.0, 2.0);
        DensityFunction caves = interpolated(add(min(spaghetti, cheese), cover));
        // A floor that no cave cuts through.
        DensityFunction floor = marked(BlendDensity, yClampedGradient(-64, -56, 3.0, 0.0));
        DensityFunction finalDensity = add(min(terrain, caves), floor);
        DensityFunction preliminary = new DensityFunctions.FindTopSurface(shape,
                clamp(add(offset, constant(16.0)), -64.0, 319.0), -64, 8);
        return new NoiseRouter(noise("temperature", 4, 1.0 / 2600.0, 0.0, 1.0),
                noise("vegetation", 4, 1.0 / 1900.0, 0.0, 1.0), continents, erosion, depth, ridges,
                preliminary, finalDensity);
    }

    /** The Nether's router: caverns, solid near y 0 and y 128. */
    public static NoiseRouter nether() {
        DensityFunction zero = constant(0.0);
        DensityFunction caverns = noise("nether_caverns", 4, 1.0 / 100.0, 1.0 / 50.0, 1.0);
        DensityFunction shell = add(yClampedGradient(0, 34, 2.0, 0.0), yClampedGradient(92, 128, 0.0, 2.5));
        DensityFunction body = interpolated(add(add(caverns, shell), constant(-0.25)));
        DensityFunction finalDensity = add(marked(CacheAllInCell, body), marked(BlendDensity, zero));
        DensityFunction preliminary = new DensityFunctions.FindTopSurface(body, constant(127.0), 0, 8);
        return new NoiseRouter(noise("nether_temperature", 3, 1.0 / 300.0, 0.0, 1.0),
                noise("nether_vegetation", 3, 1.0 / 300.0, 0.0, 1.0), zero, zero, zero, zero,
                preliminary, finalDensity);
    }

    /**
     * The End's router. The island value {@code v} is the erosion field; the density is
     * {@code (v + noise + taper) * g - 23.4375 * (1 - g)} with {@code g} sliding from 1 at y 56 to 0 at y 312,
     * so no island value can push a top far above y 56, and the taper thins islands towards their bottoms.
     */
    public static NoiseRouter end(Registry<DensityFunction> registry) {
        DensityFunction zero = constant(0.0);
        DensityFunction islands = named(registry, "end/islands");
        DensityFunction taper = mul(yClampedGradient(0, 56, -2.8, 0.0), add(constant(END_PEAK), mul(islands, constant(-1.0))));
        DensityFunction base = add(add(islands, noise("end_base", 3, 1.0 / 48.0, 1.0 / 24.0, 0.45)), taper);
        DensityFunction slide = yClampedGradient(56, 312, 1.0, 0.0);
        DensityFunction topSlid = add(mul(base, slide), add(mul(slide, constant(23.4375)), constant(-23.4375)));
        DensityFunction bottom = yClampedGradient(4, 24, 0.0, 1.0);
        DensityFunction body = interpolated(add(mul(topSlid, bottom), add(mul(bottom, constant(0.7)), constant(-0.7))));
        DensityFunction finalDensity = add(body, marked(BlendDensity, zero));
        DensityFunction preliminary = new DensityFunctions.FindTopSurface(body, constant(96.0), 0, 4);
        return new NoiseRouter(zero, zero, zero, islands, zero, zero, preliminary, finalDensity);
    }

    /**
     * The overworld's surface height in blocks. Continentalness raises the land out of the sea, low erosion
     * lifts mountains on land, ridges shape their peaks and valleys, and ridges near zero cut rivers.
     */
    public static double overworldSurface(double continents, double erosion, double ridges) {
        double base = piecewise(continents,
                new double[] {-1.0, -0.95, -0.8, -0.455, -0.19, -0.11, 0.03, 0.3, 1.0},
                new double[] {68, 66, 32, 38, 50, 62, 68, 82, 100});
        double inland = Mth.clampedMap(continents, -0.11, 0.3, 0.0, 1.0);
        double mountain = Math.pow(Mth.clampedMap(-erosion, -0.05, 0.6, 0.0, 1.0), 1.3);
        double peaks = 1.0 - Math.abs(3.0 * Math.abs(ridges) - 2.0);
        double height = base + inland * mountain * (40.0 + 55.0 * (peaks + 1.0));
        // High erosion flattens the land towards the sea.
        double flat = Mth.clampedMap(erosion, 0.35, 0.75, 0.0, 0.7);
        height = Mth.lerp(flat, height, 63.0 + (height - 63.0) * 0.25);
        double river = riverness(continents, erosion, ridges);
        return Mth.lerp(river, height, 57.0);
    }

    /** How much of a river cut there is at this climate, 0 to 1. */
    public static double riverness(double continents, double erosion, double ridges) {
        double mountain = Mth.clampedMap(-erosion, 0.0, 0.7, 0.0, 1.0);
        return Mth.clampedMap(Math.abs(ridges), 0.02, 0.07, 1.0, 0.0) * Mth.clampedMap(continents, -0.11, -0.03, 0.0, 1.0)
                * (1.0 - mountain);
    }

    private static double piecewise(double x, double[] xs, double[] ys) {
        if (x <= xs[0]) {
            return ys[0];
        }
        for (int i = 1; i < xs.length; i++) {
            if (x <= xs[i]) {
                return Mth.lerp((x - xs[i - 1]) / (xs[i] - xs[i - 1]), ys[i - 1], ys[i]);
            }
        }
        return ys[ys.length - 1];
    }

    /**
     * The End's island value at a column: a central island around the origin, void in a ring around it, and
     * past 800 blocks scattered islands, one chance per 64-block cell.
     */
    public static double endIslandValue(long seed, int x, int z) {
        double distance = Math.sqrt((double) x * x + (double) z * z);
        double value = END_PEAK - distance * 0.005;
        if (distance > 800.0) {
            int cellX = Math.floorDiv(x, 64);
            int cellZ = Math.floorDiv(z, 64);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    value = Math.max(value, outerIsland(seed, cellX + dx, cellZ + dz, x, z));
                }
            }
        }
        return Mth.clamp(value, END_VOID, END_PEAK);
    }

    private static double outerIsland(long seed, int cellX, int cellZ, int x, int z) {
        long h = mix(seed ^ (cellX * 0x9E3779B97F4A7C15L) ^ (cellZ * 0xC2B2AE3D27D4EB4FL));
        if ((h & 0xFF) > 110) {
            return END_VOID;
        }
        double centreX = cellX * 64 + 8 + ((h >>> 8) & 0x3F) * 0.75;
        double centreZ = cellZ * 64 + 8 + ((h >>> 14) & 0x3F) * 0.75;
        double radius = 18.0 + ((h >>> 20) & 0x1F);
        double peak = 0.1 + ((h >>> 25) & 0x3F) / 63.0 * 0.45;
        double d = Math.hypot(x - centreX, z - centreZ) / radius;
        return peak - d * d * (peak - END_VOID);
    }

    private static long mix(long v) {
        v = (v ^ (v >>> 33)) * 0xFF51AFD7ED558CCDL;
        v = (v ^ (v >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return v ^ (v >>> 33);
    }

    /** The overworld surface height in blocks from the three climate fields. */
    public record SurfaceHeight(DensityFunction continents, DensityFunction erosion, DensityFunction ridges)
            implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return overworldSurface(continents.compute(context), erosion.compute(context), ridges.compute(context));
        }

        @Override
        public double minValue() {
            return 0.0;
        }

        @Override
        public double maxValue() {
            return 320.0;
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new SurfaceHeight(continents.mapAll(visitor), erosion.mapAll(visitor),
                    ridges.mapAll(visitor)));
        }
    }

    /** The End's island field; void until seeded. */
    public record EndIslands(long seed, boolean isSeeded) implements DensityFunction.SimpleFunction,
            DensityFunctions.Seeded {
        @Override
        public double compute(FunctionContext context) {
            return isSeeded ? endIslandValue(seed, context.blockX(), context.blockZ()) : END_VOID;
        }

        @Override
        public double minValue() {
            return END_VOID;
        }

        @Override
        public double maxValue() {
            return END_PEAK;
        }

        @Override
        public DensityFunction seeded(long worldSeed) {
            return new EndIslands(worldSeed, true);
        }
    }
}
