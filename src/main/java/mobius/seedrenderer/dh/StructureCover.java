package mobius.seedrenderer.dh;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mobius.seedrenderer.sample.SampleQuality;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * The structures FAR draws over {@link TreeCover}'s cover.
 * <p>
 * A settlement is drawn FROM A CENTRE, not from each column. Every village is solved once for a
 * fixed set of house plots around its centre, and a column asks which placed structure covers it.
 * Desert temples, wells and monuments come out of the same rule.
 */
public final class StructureCover {

    /**
     * Solved structures, remembered under the structure's region and not the chunk, so adjacent
     * sections reaching the same village do not solve it again.
     */
    public static final class Sites {
        /* The cap keeps the memory bounded; losing a site only costs solving it again. */
        private static final int LIMIT = 65536;

        /**
         * Sections may ask from several threads, so the map is concurrent. The size check and the
         * clear in put are not atomic with the insert, so the LIMIT is approximate.
         */
        private final ConcurrentHashMap<Long, Placement[]> solved = new ConcurrentHashMap<>();

        Placement[] get(final long key) {
            return solved.get(key);
        }

        void put(final long key, final Placement[] placements) {
            if (solved.size() >= LIMIT) {
                /* These are cheap to resolve, so dropping the whole map only means re-solving
                   structures occasionally. */
                solved.clear();
            }
            // If two sections solve the same region at once, the first array stored is kept.
            solved.putIfAbsent(key, placements);
        }
    }

    /**
     * A section holds at most this many placements; consider and add drop any beyond it without a
     * message.
     */
    private static final int MAX_SITES = 16;

    /** The most the ground may vary around a structure before it counts as a slope. */
    private static final int MAX_GROUND_VARIATION = 6;
    private static final int VILLAGE_HOUSES = 10;
    private static final int VILLAGE_INNER_RADIUS = 14;
    /** A house lies up to this far from its village centre. */
    private static final int VILLAGE_OUTER_RADIUS = 44;
    private static final int VILLAGE_MAX_STEP = 5;

    /** An empty solution. */
    private static final Placement[] NOTHING = new Placement[0];

    /**
     * One template placed at a centre, with its base height and rotation.
     */
    private record Placement(TreeTemplate template, int x, int z, int base, int rotation) {
    }

    /**
     * The list and arrays below are reused scratch with no locking, so one instance must not build
     * two sections at once.
     */
    private final SeedColumnSampler sampler;
    private final long seed;
    private final int minY;
    private final int seaLevel;
    private final Sites sites;
    private final List<Placement> solving = new ArrayList<>();

    private final TreeTemplate[] templates = new TreeTemplate[MAX_SITES];
    private final int[] centreX = new int[MAX_SITES];
    private final int[] centreZ = new int[MAX_SITES];
    private final int[] bases = new int[MAX_SITES];
    private final int[] rotations = new int[MAX_SITES];
    private int siteCount;

    public StructureCover(final SeedColumnSampler sampler, final long seed, final int minY,
                          final int seaLevel, final Sites sites) {
        this.sampler = sampler;
        this.seed = seed;
        this.minY = minY;
        this.seaLevel = seaLevel;
        this.sites = sites;
    }

    /**
     * Collect the structures near a section. Call once before building it.
     */
    public void beginSection(final int originX, final int originZ, final int widthInBlocks) {
        siteCount = 0;
        int reach = Structures.maxRadius();
        if (reach <= 0) {
            return;
        }
        /* Widen by the village radius, so a house standing away from its centre is still found. */
        reach += VILLAGE_OUTER_RADIUS;
        // The shift turns blocks into chunks and floors negatives: originX 0, width 64, reach 100
        // gives chunks -7 to 10.
        final int minChunkX = (originX - reach) >> 4;
        final int maxChunkX = (originX + widthInBlocks + reach) >> 4;
        final int minChunkZ = (originZ - reach) >> 4;
        final int maxChunkZ = (originZ + widthInBlocks + reach) >> 4;

        for (final Structures.Set set : Structures.OVERWORLD) {
            /* A settlement is chosen per REGION, not per chunk, so the chunks it spans agree on
               where the one village is instead of each picking its own. */
            final int regionMinX = Math.floorDiv(minChunkX, set.spacing);
            final int regionMaxX = Math.floorDiv(maxChunkX, set.spacing);
            final int regionMinZ = Math.floorDiv(minChunkZ, set.spacing);
            final int regionMaxZ = Math.floorDiv(maxChunkZ, set.spacing);
            for (int rz = regionMinZ; rz <= regionMaxZ; rz++) {
                for (int rx = regionMinX; rx <= regionMaxX; rx++) {
                    consider(set, rx, rz, originX, originZ, widthInBlocks, reach);
                }
            }
        }
    }

    private void consider(final Structures.Set set, final int rx, final int rz,
                          final int originX, final int originZ, final int widthInBlocks, final int reach) {
        if (siteCount == MAX_SITES) {
            return;
        }
        final long site = Structures.siteInRegion(seed, set, rx, rz);
        // The centre is the middle block of the site's chunk: chunk 3 gives block 56.
        final int centreBlockX = (Structures.chunkX(site) << 4) + 8;
        final int centreBlockZ = (Structures.chunkZ(site) << 4) + 8;
        // A site whose reach-widened box misses the section is skipped before anything is solved.
        if (centreBlockX + reach < originX || centreBlockX - reach
                > originX + widthInBlocks || centreBlockZ + reach < originZ
                || centreBlockZ - reach > originZ + widthInBlocks) {
            return;
        }
        /* Shared by every section reaching the region: the first to reach it solves it. */
        final long key = key(set, rx, rz);
        Placement[] placements = sites.get(key);
        // Empty results are cached too, so a region without a structure is not sampled again.
        if (placements == null) {
            placements = solve(set, site, centreBlockX, centreBlockZ);
            sites.put(key, placements);
        }
        for (final Placement placement : placements) {
            add(placement);
        }
    }

    /**
     * Resolve every structure this site carries. A village carries its centre and its houses.
     */
    private Placement[] solve(final Structures.Set set, final long site,
                              final int centreBlockX, final int centreBlockZ) {
        if (!Structures.carriesStructure(seed, set, Structures.chunkX(site), Structures.chunkZ(site))) {
            return NOTHING;
        }
        // The biome is read no lower than sea level, so an underwater centre is looked up at the
        // sea surface.
        final int surfaceY = sampler.surfaceHeight(centreBlockX, centreBlockZ, SampleQuality.STANDARD, 1);
        final Holder<Biome> biome = sampler.biome(centreBlockX, Math.max(surfaceY, seaLevel),
                centreBlockZ);
        if (!Structures.allowedIn(set, biome)) {
            return NOTHING;
        }
        /* A temple or well stands on the centre and cannot be dug into a slope. A monument rests on
           the seabed and skips the test. */
        if (set != Structures.Set.OCEAN_MONUMENT && !isFlatEnough(centreBlockX, centreBlockZ, surfaceY)) {
            return NOTHING;
        }

        solving.clear();
        if (set == Structures.Set.VILLAGE) {
            addVillage(centreBlockX, centreBlockZ, surfaceY, biome, site);
        } else {
            place(Structures.templateFor(set, biome, site), centreBlockX, centreBlockZ, surfaceY,
                    rotationFor(site));
        }
        // The list is reused by every solve, so the cache must hold a fresh array. With a
        // zero-length argument, toArray allocates one of the right size.
        return solving.isEmpty() ? NOTHING : solving.toArray(NOTHING);
    }

    /** Packs a structure set and its region into one cache key. */
    private static long key(final Structures.Set set, final int rx, final int rz) {
        // The set ordinal sits in the top 8 bits and the low 28 bits of rx and rz fill the rest;
        // rx -1 packs as 0xFFFFFFF. Regions further than 2^27 apart alias.
        return (((long) set.ordinal()) << 56)
                | ((rx & 0xFFFFFFFL) << 28) | (rz & 0xFFFFFFFL);
    }

    /**
     * Stands a village's centre piece and then its houses on a fixed set of plots around the centre.
     */
    private void addVillage(final int centreBlockX, final int centreBlockZ, final int centreSurfaceY,
                            final Holder<Biome> biome, final long site) {
        place(Structures.villageCentre(biome, site), centreBlockX, centreBlockZ, centreSurfaceY,
                rotationFor(site));
        for (int i = 0; i < VILLAGE_HOUSES; i++) {
            /* A fixed stream per plot rather than one shared random: a house's place must not depend
               on how many were drawn before it. */
            final long hash = site * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
            // Bits 16 to 31 give the angle in [0, 2π) and bits 32 to 47 the distance in [14, 44).
            // A value of 0x8000 in both gives angle π and distance 29.
            final double angle = (hash >>> 16 & 0xFFFF) / 65536.0 * Math.PI * 2.0;
            final double distance = VILLAGE_INNER_RADIUS
                    + (hash >>> 32 & 0xFFFF) / 65536.0 * (VILLAGE_OUTER_RADIUS - VILLAGE_INNER_RADIUS);
            final int houseX = centreBlockX + (int) Math.round(Math.cos(angle) * distance);
            final int houseZ = centreBlockZ + (int) Math.round(Math.sin(angle) * distance);
            final int houseSurfaceY = sampler.surfaceHeight(houseX, houseZ, SampleQuality.STANDARD, 1);
            /* A house goes only on level ground close to the centre's height. */
            if (Math.abs(houseSurfaceY - centreSurfaceY) <= VILLAGE_MAX_STEP
                    && isFlatEnough(houseX, houseZ, houseSurfaceY)) {
                // Bits 8 and 9 of the plot hash pick one of four rotations.
                place(Structures.villageHouse(biome, hash), houseX, houseZ, houseSurfaceY,
                        (int) (hash >>> 8) & 3);
            }
        }
    }

    private void place(final TreeTemplate template, final int x, final int z, final int surfaceY,
                       final int rotation) {
        if (template != null) {
            // The base counts from minY to the block above the surface: minY -64 and surfaceY 70
            // give 135.
            solving.add(new Placement(template, x, z, surfaceY - minY + 1, rotation));
        }
    }

    private void add(final Placement placement) {
        if (siteCount == MAX_SITES) {
            return;
        }
        templates[siteCount] = placement.template();
        centreX[siteCount] = placement.x();
        centreZ[siteCount] = placement.z();
        bases[siteCount] = placement.base();
        rotations[siteCount] = placement.rotation();
        siteCount++;
    }

    /**
     * A structure's rotation, taken from the site's bits.
     */
    private static int rotationFor(final long site) {
        // Bits 13 and 14 of the site pick one of four rotations.
        return (int) (site >>> 13) & 3;
    }

    /**
     * These are (dx, dz) pairs: four points 10 blocks out along the axes and four diagonal points
     * at 7,7, about 9.9 blocks out.
     */
    private static final int[] FLATNESS_PROBES = {-10, 0, 10, 0, 0, -10, 0, 10, -7, -7, 7, 7,
            -7, 7, 7, -7};

    /** Whether the ground around a point varies by no more than {@link #MAX_GROUND_VARIATION}. */
    private boolean isFlatEnough(final int x, final int z, final int surfaceY) {
        int lowest = surfaceY;
        int highest = surfaceY;
        for (int i = 0; i < FLATNESS_PROBES.length; i += 2) {
            final int probe = sampler.surfaceHeight(x + FLATNESS_PROBES[i], z + FLATNESS_PROBES[i + 1],
                    SampleQuality.STANDARD, 1);
            lowest = Math.min(lowest, probe);
            highest = Math.max(highest, probe);
        }
        // The spread includes the centre height, so a structure needs nine heights within 6 blocks
        // of each other.
        return highest - lowest <= MAX_GROUND_VARIATION;
    }

    /** Forget the collected sites. */
    public void clear() {
        // This only drops the count, which makes coverAt find nothing; the arrays keep their
        // contents until the next beginSection overwrites them.
        siteCount = 0;
    }

    public boolean isEmpty() {
        return siteCount == 0;
    }

    /**
     * The structure column at a block position, or {@code null} where none is.
     * <p>
     * {@code baseOut[0]} is set to the base height of the structure the column belongs to.
     */
    public TreeTemplate.Column coverAt(final int blockX, final int blockZ, final int[] baseOut) {
        // Where placements overlap, the first one added wins. Placements are added by set, then
        // region row, then column.
        for (int i = 0; i < siteCount; i++) {
            final TreeTemplate.Column column = templates[i].columnAt(rotations[i],
                    blockX - centreX[i], blockZ - centreZ[i]);
            if (column != null) {
                // baseOut needs at least one element and is written only on a hit.
                baseOut[0] = bases[i];
                return column;
            }
        }
        return null;
    }
}
