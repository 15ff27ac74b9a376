/*
 * Decides what stands on or over an End column besides terrain: an end city first, then on the
 * highlands a gateway, then a chorus plant, each drawn as one vertical column of a template read
 * from the classpath. load must run before anything is placed; until it has, every sampler returns
 * false. Placements are chosen per grid cell, chunk or city site through hash01 and the Structures
 * site helpers, not per column, so every column a plant or city covers re-derives the same choice
 * and draws its own slice of it. Results go into a caller-owned Cover, and solved city sites are
 * reused through the Cities cache held by the EndGround.
 */
package mobius.seedrenderer.dh;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.sample.SeedColumnSampler;

/**
 * End cover above ground: chorus plants and gateways on the highlands, and end cities.
 *
 * <p>Placements are decided by seed hashes and drawn from captured templates, sampled in every horizontal rotation.
 */
public final class EndFeatures {
    /** Chorus sites sit on an 8-block grid, each cell with a 50% chance and a jitter of up to 3 blocks. */
    private static final int CHORUS_GRID = 8;

    private static final int CHORUS_JITTER = 3;
    private static final double CHORUS_CHANCE = 0.5;

    /** Chance per chunk of a gateway. */
    private static final double GATEWAY_CHANCE = 1.0 / 700.0;

    /** The gateway rests lifted 3-9 blocks above the ground block. */
    private static final int GATEWAY_MIN_LIFT = 3;

    private static final int GATEWAY_MAX_LIFT = 9;

    /** Lowest ground a city can stand on. */
    private static final int CITY_MIN_Y = 60;

    /** Block offset of a city's anchor within its chunk. */
    private static final int CITY_ANCHOR_IN_CHUNK = 7;

    /** Distance from the anchor to the corners probed for a city's base. */
    private static final int CITY_PROBE_SPAN = 5;

    // Salts keeping each hash decision independent.
    private static final long SALT_CHORUS_PRESENT = -7046029254386353131L;
    private static final long SALT_CHORUS_VARIANT = -4417276706812531889L;
    private static final long SALT_CHORUS_ROTATION = 1609587929392839161L;
    private static final long SALT_CHORUS_X = 2870177450012600261L;
    private static final long SALT_CHORUS_Z = -8796714831421723037L;
    private static final long SALT_GATEWAY = -2960836687051489901L;
    private static final long SALT_GATEWAY_LIFT = -6884282663029611473L;
    private static final long SALT_CITY_VARIANT = 2685821657736338717L;

    /**
     * Filled only inside load, before loaded is set; callers check emptiness before indexing with
     * a hash times the size.
     */
    private static final List<TreeTemplate> CHORUS = new ArrayList<>();
    private static final List<TreeTemplate> CITIES = new ArrayList<>();
    private static TreeTemplate gateway;
    /**
     * Volatile so a thread that reads true also sees the lists and gateway written before it,
     * without taking the load lock.
     */
    private static volatile boolean loaded;

    /**
     * Private counters read only by summary; atomic because columns may be sampled from several
     * threads at once.
     */
    private static final java.util.concurrent.atomic.AtomicLong COLUMNS =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong HIGHLAND_COLUMNS =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong CHORUS_PLACED =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong GATEWAYS_PLACED =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong CITIES_NEAR =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong CITIES_REJECTED =
            new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong CITIES_PLACED =
            new java.util.concurrent.atomic.AtomicLong();
    /** Base marking a site where no city stands. */
    private static final int NO_CITY = Integer.MIN_VALUE;

    private EndFeatures() {}

    /** Loads the chorus, city and gateway captures once. */
    public static synchronized void load() {
        // A second call does nothing, so the lists are never filled twice.
        if (loaded) {
            return;
        }
        // Looks for chorus1 to chorus5; missing captures are skipped, so the list may hold fewer
        // than five or none.
        for (int i = 1; i <= 5; i++) {
            TreeTemplate t = read("chorus" + i);
            if (t != null) {
                CHORUS.add(t);
            }
        }
        for (String name : new String[] {"end_city_small", "end_city_mid"}) {
            TreeTemplate t = read(name);
            if (t != null) {
                CITIES.add(t);
            }
        }
        // Stays null when the capture is missing, which sampleGateway treats as no gateway.
        gateway = read("end_gateway");
        SeedRenderer.LOGGER.info(
                "Seed Renderer loaded End captures: {} chorus (reach {}), {} cities (reach {}), gateway {}",
                CHORUS.size(),
                maxRadius(CHORUS),
                CITIES.size(),
                maxRadius(CITIES),
                gateway != null ? "yes" : "missing");
        // Set last so the volatile write publishes everything loaded above.
        loaded = true;
    }

    public static String summary() {
        return String.format(
                "end features: %d cols, %d highlands, chorus %d, gateway %d, city %d placed of %d near (%d failed biome or y%d)",
                COLUMNS.get(),
                HIGHLAND_COLUMNS.get(),
                CHORUS_PLACED.get(),
                GATEWAYS_PLACED.get(),
                CITIES_PLACED.get(),
                CITIES_NEAR.get(),
                CITIES_REJECTED.get(),
                CITY_MIN_Y);
    }

    /**
     * End captures are anchored at the trunk and logged under the kind "End".
     */
    private static TreeTemplate read(String name) {
        return read("End", "end", name, TreeTemplate.Anchor.TRUNK);
    }

    /**
     * Reads {@code /assets/seedrenderer/<folder>/<name>.nbt}, which the log calls a {@code kind} capture;
     * the Nether and structure captures load here too. Null when missing or unreadable.
     */
    static TreeTemplate read(String kind, String folder, String name, TreeTemplate.Anchor anchor) {
        // The leading slash makes the path absolute on the classpath rather than relative to this
        // class's package.
        String path = "/assets/seedrenderer/" + folder + "/" + name + ".nbt";
        // Try-with-resources closes the stream on every path, including the null return.
        try (InputStream in = EndFeatures.class.getResourceAsStream(path)) {
            if (in == null) {
                SeedRenderer.LOGGER.warn("Seed Renderer missing {} capture {}", kind, path);
                return null;
            }
            return TreeTemplate.load(name, in, anchor);
        } catch (Exception unreadable) {
            // Any failure while parsing is logged and turned into null, so one bad capture cannot
            // stop the others from loading.
            SeedRenderer.LOGGER.warn("Seed Renderer could not read {} capture {}: {}", kind, path, unreadable.toString());
            return null;
        }
    }

    /** Mutable per-column result; {@code spans == null} means nothing is there. */
    public static final class Cover {
        /**
         * One column of a template; span bottoms and tops are offsets added to base.
         */
        public TreeTemplate.Column spans;
        /**
         * World y that the template's zero offset sits on.
         */
        public int base;

        /**
         * Resets both fields so a false return leaves no stale spans from an earlier column.
         */
        void clear() {
            spans = null;
            base = 0;
        }
    }

    /**
     * Cover for a land column: a city, else on the highlands a gateway, else chorus. Returns whether anything was
     * placed.
     */
    public static boolean sample(
            long seed,
            SeedColumnSampler sampler,
            EndGround ground,
            int worldX,
            int worldZ,
            Cover out,
            boolean vegetationEnabled,
            boolean structuresEnabled) {
        // Cleared first, so whatever path returns false, out reads as empty.
        out.clear();
        if (!loaded || (!vegetationEnabled && !structuresEnabled)) {
            return false;
        }
        // Counted only once loading is done and some feature type is enabled.
        COLUMNS.incrementAndGet();
        // Cities may stand in the midlands too.
        if (structuresEnabled && sampleCity(seed, sampler, ground, worldX, worldZ, out)) {
            return true;
        }
        // Gateways and chorus only generate on the highlands.
        if (EndBiomes.at(sampler, worldX, worldZ) != EndBiomes.HIGHLANDS) {
            // Checked after the city test, so a midlands column can still get city cover.
            return false;
        }
        HIGHLAND_COLUMNS.incrementAndGet();
        if (structuresEnabled && sampleGateway(seed, ground, worldX, worldZ, out)) {
            return true;
        }
        // A gateway found above wins over chorus; chorus is tried only when no gateway covers this
        // column.
        return vegetationEnabled && sampleChorus(seed, ground, worldX, worldZ, out);
    }

    /** Cover for a column over the void: only a city can reach there. */
    public static boolean sampleOverVoid(
            long seed, SeedColumnSampler sampler, EndGround ground, int worldX, int worldZ, Cover out, boolean structuresEnabled) {
        out.clear();
        // Short-circuit order means sampleCity never runs before loading or with structures off.
        return loaded && structuresEnabled && sampleCity(seed, sampler, ground, worldX, worldZ, out);
    }

    /** Whether any standing city's stamp can reach into the footprint. */
    public static boolean cityReaches(
            long seed, SeedColumnSampler sampler, EndGround ground, int originX, int originZ, int spanBlocks) {
        if (!loaded || CITIES.isEmpty()) {
            return false;
        }
        // Every template's widest reach is used, since the variant at a site is not known until it
        // is solved.
        int reach = maxRadius(CITIES);
        int spacing = Structures.Set.END_CITY.spacing;
        // An arithmetic shift floors, so negative blocks map to the right chunk; for example -30
        // >> 4 is -2.
        int minChunkX = (originX - reach) >> 4;
        int maxChunkX = (originX + spanBlocks + reach) >> 4;
        int minChunkZ = (originZ - reach) >> 4;
        int maxChunkZ = (originZ + spanBlocks + reach) >> 4;
        // Regions are found by floor division of the chunk range, giving every region whose site
        // could lie within reach of the footprint.
        for (int regionX = Math.floorDiv(minChunkX, spacing); regionX <= Math.floorDiv(maxChunkX, spacing); regionX++) {
            for (int regionZ = Math.floorDiv(minChunkZ, spacing);
                    regionZ <= Math.floorDiv(maxChunkZ, spacing);
                    regionZ++) {
                // Each region yields one candidate site; only its anchor is tested against the
                // footprint before the costlier solve.
                long site = Structures.siteInRegion(seed, Structures.Set.END_CITY, regionX, regionZ);
                int originSiteX = (Structures.chunkX(site) << 4) + CITY_ANCHOR_IN_CHUNK;
                int originSiteZ = (Structures.chunkZ(site) << 4) + CITY_ANCHOR_IN_CHUNK;
                // Skips sites whose square of half-width reach around the anchor does not overlap
                // the footprint in x.
                if (originSiteX + reach < originX || originSiteX - reach >= originX + spanBlocks) {
                    continue;
                }
                if (originSiteZ + reach < originZ || originSiteZ - reach >= originZ + spanBlocks) {
                    continue;
                }
                // A base other than NO_CITY means a city stands at that site.
                if (ground.cities().at(seed, sampler, ground, site).base() != NO_CITY) {
                    // One standing city is enough; later regions are not checked.
                    return true;
                }
            }
        }
        return false;
    }

    /** Solved cities by site, cleared once it holds {@code LIMIT} entries. */
    public static final class Cities {
        /**
         * When this many sites are held the whole map is dropped, which bounds memory at the cost
         * of re-solving.
         */
        private static final int LIMIT = 16_384;
        private final ConcurrentHashMap<Long, City> solved = new ConcurrentHashMap<>();

        City at(long seed, SeedColumnSampler sampler, EndGround ground, long site) {
            // Solving happens outside any lock, so two threads may solve the same site at once;
            // each returns its own result.
            City city = solved.get(site);
            if (city == null) {
                city = solveCity(seed, sampler, ground, site);
                // The clear happens before the insert, so the new entry survives into the fresh
                // map.
                if (solved.size() >= LIMIT) {
                    solved.clear();
                }
                // putIfAbsent keeps whichever entry arrived first, while this caller still returns
                // the city it solved.
                solved.putIfAbsent(site, city);
            }
            return city;
        }
    }

    /**
     * A base of NO_CITY marks a site with no city.
     */
    private record City(int base, int rotation, TreeTemplate template) {}

    /**
     * Shared result for every site with no city; its null template is never read because callers
     * check the base first.
     */
    private static final City NO_CITY_SITE = new City(NO_CITY, 0, null);

    private static City solveCity(long seed, SeedColumnSampler sampler, EndGround ground, long site) {
        int originX = (Structures.chunkX(site) << 4) + CITY_ANCHOR_IN_CHUNK;
        int originZ = (Structures.chunkZ(site) << 4) + CITY_ANCHOR_IN_CHUNK;
        // The cheap structure check runs before any biome or ground sampling.
        if (!Structures.carriesStructure(seed, Structures.Set.END_CITY, Structures.chunkX(site),
                Structures.chunkZ(site))) {
            return NO_CITY_SITE;
        }
        EndBiomes biome = EndBiomes.at(sampler, originX, originZ);
        // The biome is read only at the anchor; other parts of the footprint may differ.
        if (biome != EndBiomes.HIGHLANDS && biome != EndBiomes.MIDLANDS) {
            return NO_CITY_SITE;
        }
        int rotation = Structures.rotationAt(seed, Structures.chunkX(site), Structures.chunkZ(site));
        // The rotation must be known first because it decides which corners are probed.
        int base = lowestCorner(ground, originX, originZ, rotation);
        // A missing probe returns EndGround.VOID, which also falls below CITY_MIN_Y, so
        // no-ground sites are rejected here.
        if (base < CITY_MIN_Y) {
            return NO_CITY_SITE;
        }
        // The variant comes from a hash in [0, 1) times the list size; with two templates, a hash
        // below 0.5 picks the first.
        TreeTemplate template =
                CITIES.get((int) (hash01(seed, Structures.chunkX(site), Structures.chunkZ(site), SALT_CITY_VARIANT)
                        * CITIES.size()));
        return new City(base, rotation, template);
    }

    private static boolean sampleCity(
            long seed, SeedColumnSampler sampler, EndGround ground, int worldX, int worldZ, Cover out) {
        if (CITIES.isEmpty()) {
            return false;
        }
        int reach = maxRadius(CITIES);
        // Converts the block reach to chunks, rounding up; for example a reach of 40 gives 2 + 1 =
        // 3 chunks each side.
        int reachChunks = (reach >> 4) + 1;
        int spacing = Structures.Set.END_CITY.spacing;
        int chunkX = worldX >> 4, chunkZ = worldZ >> 4;
        for (int regionX = Math.floorDiv(chunkX - reachChunks, spacing);
                regionX <= Math.floorDiv(chunkX + reachChunks, spacing);
                regionX++) {
            for (int regionZ = Math.floorDiv(chunkZ - reachChunks, spacing);
                    regionZ <= Math.floorDiv(chunkZ + reachChunks, spacing);
                    regionZ++) {
                long site = Structures.siteInRegion(seed, Structures.Set.END_CITY, regionX, regionZ);
                int siteChunkX = Structures.chunkX(site);
                int siteChunkZ = Structures.chunkZ(site);
                int originSiteX = (siteChunkX << 4) + CITY_ANCHOR_IN_CHUNK;
                int originSiteZ = (siteChunkZ << 4) + CITY_ANCHOR_IN_CHUNK;
                // A square test: the column must lie within reach of the anchor on both axes.
                if (Math.abs(worldX - originSiteX) > reach || Math.abs(worldZ - originSiteZ) > reach) {
                    continue;
                }
                // Counted once for every nearby site, and again each time another column near the
                // same site is sampled.
                CITIES_NEAR.incrementAndGet();
                City city = ground.cities().at(seed, sampler, ground, site);
                if (city.base() == NO_CITY) {
                    CITIES_REJECTED.incrementAndGet();
                } else {
                    TreeTemplate.Column column = city.template()
                            .columnAt(city.rotation(), worldX - originSiteX, worldZ - originSiteZ);
                    // A city template may have no blocks at this offset, so the next site is tried
                    // instead of giving up.
                    if (column == null || column.spans().length == 0) {
                        continue;
                    }
                    out.spans = column;
                    // One above the lowest probed ground, so the template's bottom sits on the
                    // ground rather than in it.
                    out.base = city.base() + 1;
                    CITIES_PLACED.incrementAndGet();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lowest ground among the anchor and the corners probed from it, mirrored by rotation; {@link EndGround#VOID}
     * if any of them has no ground.
     */
    private static int lowestCorner(EndGround ground, int originX, int originZ, int rotation) {
        // Rotation 0 probes toward +x and +z, 1 toward -x and +z, 2 toward -x and -z, 3 toward +x
        // and -z.
        int spanX = (rotation == 1 || rotation == 2) ? -CITY_PROBE_SPAN : CITY_PROBE_SPAN;
        int spanZ = (rotation == 2 || rotation == 3) ? -CITY_PROBE_SPAN : CITY_PROBE_SPAN;
        int lowest = Integer.MAX_VALUE;
        // Probes four points: the anchor itself, one step along each axis, and the far diagonal
        // corner.
        for (int stepX = 0; stepX <= 1; stepX++) {
            for (int stepZ = 0; stepZ <= 1; stepZ++) {
                int height = ground.surfaceAt(originX + stepX * spanX, originZ + stepZ * spanZ);
                // Any probe without ground rejects the whole site at once.
                if (height == EndGround.VOID) {
                    return EndGround.VOID;
                }
                lowest = Math.min(lowest, height);
            }
        }
        return lowest;
    }

    private static boolean sampleChorus(long seed, EndGround ground, int worldX, int worldZ, Cover out) {
        if (CHORUS.isEmpty()) {
            return false;
        }
        // A plant can reach this far from its cell: the jitter plus the widest capture.
        int reach = CHORUS_JITTER + maxRadius(CHORUS);
        int minCellX = Math.floorDiv(worldX - reach, CHORUS_GRID);
        int maxCellX = Math.floorDiv(worldX + reach, CHORUS_GRID);
        int minCellZ = Math.floorDiv(worldZ - reach, CHORUS_GRID);
        int maxCellZ = Math.floorDiv(worldZ + reach, CHORUS_GRID);
        // Cells are tried x first, then z, and the first that covers this column wins, so
        // overlapping plants never both draw here.
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                // A hash below 0.5 means a plant grows in the cell, which gives the stated 50%
                // chance.
                if (hash01(seed, cellX, cellZ, SALT_CHORUS_PRESENT) >= CHORUS_CHANCE) {
                    continue;
                }
                int centreX = cellX * CHORUS_GRID + jitter(seed, cellX, cellZ, SALT_CHORUS_X);
                int centreZ = cellZ * CHORUS_GRID + jitter(seed, cellX, cellZ, SALT_CHORUS_Z);
                TreeTemplate template =
                        CHORUS.get((int) (hash01(seed, cellX, cellZ, SALT_CHORUS_VARIANT) * CHORUS.size()));
                // A hash in [0, 1) times 4 truncates to a rotation from 0 to 3.
                int rotation = (int) (hash01(seed, cellX, cellZ, SALT_CHORUS_ROTATION) * 4);
                TreeTemplate.Column column =
                        template.columnAt(rotation, worldX - centreX, worldZ - centreZ);
                // The template is checked before the ground lookup, so columns the plant does not
                // cover never query ground.
                if (column == null || column.spans().length == 0) {
                    continue;
                }
                // The ground is read at the plant's centre, so every column of one plant shares
                // one base.
                int base = ground.surfaceAt(centreX, centreZ);
                if (base == EndGround.VOID) {
                    continue;
                }
                out.spans = column;
                out.base = base + 1;
                CHORUS_PLACED.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    private static boolean sampleGateway(long seed, EndGround ground, int worldX, int worldZ, Cover out) {
        if (gateway == null) {
            return false;
        }
        // Only this column's own chunk is tested for a gateway.
        int chunkX = worldX >> 4, chunkZ = worldZ >> 4;
        if (hash01(seed, chunkX, chunkZ, SALT_GATEWAY) >= GATEWAY_CHANCE) {
            return false;
        }
        // The candidate sits at block 8, 8 of its chunk and is always drawn unrotated.
        int centreX = (chunkX << 4) + 8, centreZ = (chunkZ << 4) + 8;
        TreeTemplate.Column column = gateway.columnAt(0, worldX - centreX, worldZ - centreZ);
        if (column == null || column.spans().length == 0) {
            return false;
        }
        int base = ground.surfaceAt(centreX, centreZ);
        if (base == EndGround.VOID) {
            return false;
        }
        // Lift is 3 plus a hash times 7 truncated, so 3 to 9; a hash of 0.99 gives 6.93, which
        // becomes 6, for a lift of 9.
        int lift = GATEWAY_MIN_LIFT
                + (int) (hash01(seed, chunkX, chunkZ, SALT_GATEWAY_LIFT) * (GATEWAY_MAX_LIFT - GATEWAY_MIN_LIFT + 1));
        out.spans = column;
        // One above the ground plus the lift, so the gateway floats over the surface.
        out.base = base + 1 + lift;
        GATEWAYS_PLACED.incrementAndGet();
        return true;
    }

    /** Widest chorus capture plus the site jitter. */
    public static int maxChorusRadius() {
        return maxRadius(CHORUS) + CHORUS_JITTER;
    }

    /**
     * An empty list gives 0, so reach falls back to the jitter alone or to nothing.
     */
    static int maxRadius(List<TreeTemplate> templates) {
        int max = 0;
        for (TreeTemplate template : templates) {
            max = Math.max(max, template.maxRadius());
        }
        return max;
    }

    private static int jitter(long seed, int cellX, int cellZ, long salt) {
        // A hash times 7 truncates to 0 to 6, then minus 3 gives -3 to 3; a hash of 0.5 gives 3,
        // which becomes 0.
        return (int) (hash01(seed, cellX, cellZ, salt) * (2 * CHORUS_JITTER + 1)) - CHORUS_JITTER;
    }

    /**
     * Folds the seed, salt and coordinates into one long, reusing two salts as coordinate
     * multipliers, then stirs it with xor-shift and multiply rounds.
     */
    static double hash01(long seed, int x, int z, long salt) {
        long h = seed ^ salt;
        h ^= x * SALT_CHORUS_PRESENT;
        h ^= z * SALT_CHORUS_VARIANT;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits times 2^-53 give a double in [0, 1) that can never reach 1, so
        // hash-times-size indexes stay in range.
        return (h >>> 11) * 0x1.0p-53;
    }
}
