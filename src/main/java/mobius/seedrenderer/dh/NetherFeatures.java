package mobius.seedrenderer.dh;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.sample.LodCaches;
import mobius.seedrenderer.sample.SeedColumnSampler;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Nether cover over the floor: huge fungi and roots in the forests, basalt pillars in the deltas, fire on the wastes
 * and soul sand valleys, and fortresses.
 *
 * <p>Everything but the fortresses is decided per column or per small grid cell by seed hashes, and stands on the
 * floor {@link NetherGround} finds. Fortresses are placed per region the way the nether complexes are, and laid out by
 * {@link NetherFortressShapes}.
 */
public final class NetherFeatures {
    /** What a cover draws other than spans or a fortress. */
    public enum Shape {
        NONE,
        /** One block of fire on the floor. */
        FIRE,
        /** A basalt column standing on the floor. */
        BASALT
    }

    /** Huge fungi sit on a 7-block grid, each cell with a 60% chance and a jitter of up to 2 blocks. */
    private static final int FUNGUS_GRID = 7;
    private static final int FUNGUS_JITTER = 2;
    private static final double FUNGUS_CHANCE = 0.6;

    /** Chance of roots or sprouts on a forest column no fungus stands over. */
    private static final double PLANT_CHANCE = 0.25;

    /** Fire patches sit on a 16-block grid; a patch covers about 40% of the columns within 4 blocks. */
    private static final int PATCH_GRID = 16;
    private static final int PATCH_RADIUS = 4;
    private static final double FIRE_PATCH_CHANCE = 0.35;
    private static final double FIRE_CHANCE = 0.4;

    /** Basalt clusters sit on a 6-block grid; a cluster is 1 or 2 blocks in radius. */
    private static final int BASALT_GRID = 6;
    private static final double BASALT_CLUSTER_CHANCE = 0.5;
    /** Columns stand 1 to 5 blocks tall, in tall clusters up to 10. */
    private static final int BASALT_MAX = 5;
    private static final double TALL_BASALT_CHANCE = 0.2;

    /** Side in chunks of the regions the nether complexes are spread over, one site a region. */
    private static final int COMPLEX_SPACING = Structures.Set.NETHER_COMPLEX.spacing;
    /** Out of 5, the weight of a fortress against a bastion's 3. */
    private static final int FORTRESS_WEIGHT = 2;
    private static final int COMPLEX_WEIGHT = 5;
    /** Fortress decks lie between these heights. */
    private static final int DECK_MIN_Y = 48;
    private static final int DECK_MAX_Y = 70;

    // Salts keeping each hash decision independent; every salt must differ.
    private static final long SALT_FUNGUS = -3335678366873096957L;
    private static final long SALT_FUNGUS_VARIANT = 7640891576956012809L;
    private static final long SALT_FUNGUS_ROTATION = -5968755714895566377L;
    private static final long SALT_FUNGUS_X = 6543989433938466101L;
    private static final long SALT_FUNGUS_Z = -2403318826148512257L;
    private static final long SALT_PLANT = 8191274367364233857L;
    private static final long SALT_PATCH = -7723592293110705685L;
    private static final long SALT_FIRE = 4354685564936845319L;
    private static final long SALT_BASALT = -1640531526992105465L;
    private static final long SALT_BASALT_HEIGHT = 2952910929424347537L;

    /** Single-block plants per forest, as spans standing on the floor. */
    private static final TreeTemplate.Column[] CRIMSON_PLANTS = plants(Blocks.CRIMSON_ROOTS, Blocks.CRIMSON_FUNGUS);
    private static final TreeTemplate.Column[] WARPED_PLANTS =
            plants(Blocks.WARPED_ROOTS, Blocks.NETHER_SPROUTS, Blocks.WARPED_FUNGUS);

    /** Filled only inside load(), before loaded is set. */
    private static final List<TreeTemplate> CRIMSON_FUNGI = new ArrayList<>();
    private static final List<TreeTemplate> WARPED_FUNGI = new ArrayList<>();
    /** Written last in load(). A reader that sees it true also sees the filled lists. */
    private static volatile boolean loaded;

    /** Counters for the summary; they count and do not decide. */
    private static final AtomicLong COLUMNS = new AtomicLong();
    private static final AtomicLong FUNGI = new AtomicLong();
    private static final AtomicLong PLANTS = new AtomicLong();
    private static final AtomicLong BASALT = new AtomicLong();
    private static final AtomicLong FIRE = new AtomicLong();
    private static final AtomicLong FORTRESS_COLUMNS = new AtomicLong();
    private static final AtomicLong FORTRESSES = new AtomicLong();
    private static final AtomicLong BASTIONS = new AtomicLong();

    private NetherFeatures() {}

    /** Loads the huge fungus captures once. */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // Missing captures are skipped, so the forests then only get roots.
        for (int i = 1; i <= 2; i++) {
            add(CRIMSON_FUNGI, "crimson_fungus" + i);
            add(WARPED_FUNGI, "warped_fungus" + i);
        }
        SeedRenderer.LOGGER.info(
                "Seed Renderer loaded Nether captures: {} crimson, {} warped fungi", CRIMSON_FUNGI.size(), WARPED_FUNGI.size());
        loaded = true;
    }

    private static void add(List<TreeTemplate> into, String name) {
        TreeTemplate template = EndFeatures.read("Nether", "nether", name, TreeTemplate.Anchor.TRUNK);
        if (template != null) {
            into.add(template);
        }
    }

    /** This dimension's feature counters as one report line. */
    public static String summary() {
        return String.format(
                "nether features: %d cols, fungi %d, plants %d, basalt %d, fire %d, fortress %d cols (%d fortresses, %d bastions solved)",
                COLUMNS.get(), FUNGI.get(), PLANTS.get(), BASALT.get(), FIRE.get(), FORTRESS_COLUMNS.get(),
                FORTRESSES.get(), BASTIONS.get());
    }

    /** Mutable per-column result, reused across columns and cleared before each sample. */
    public static final class Cover {
        /** Captured or single-block spans standing at {@link #base}, or null. */
        public TreeTemplate.Column spans;
        /** Lowest block of whatever the cover draws. */
        public int base;
        /** The fortress over this column, or null. */
        public NetherFortressShapes.Fortress fortress;
        /** A fire or basalt shape over {@code [base, shapeTop)}, or NONE. */
        public Shape shape = Shape.NONE;
        /** One above the top of a shape or fortress. */
        public int shapeTop;

        void clear() {
            spans = null;
            base = 0;
            fortress = null;
            shape = Shape.NONE;
            shapeTop = 0;
        }
    }

    /** Solved nether complexes by region, cleared once it holds {@code LIMIT} entries. */
    public static final class Complexes {
        /** When full the whole map is dropped; losing a region only costs solving it again. */
        private static final int LIMIT = 4096;
        private final ConcurrentHashMap<Long, Complex> solved = new ConcurrentHashMap<>();

        /** The fortress of a region, or null where the region's complex is a bastion. */
        NetherFortressShapes.Fortress at(long seed, SeedColumnSampler sampler, int regionX, int regionZ) {
            long key = LodCaches.columnKey(regionX, regionZ);
            Complex complex = solved.get(key);
            // Two threads may solve one region at once; both solve the same fortress.
            if (complex == null) {
                complex = solveComplex(seed, sampler, regionX, regionZ);
                if (solved.size() >= LIMIT) {
                    solved.clear();
                }
                solved.putIfAbsent(key, complex);
            }
            return complex.fortress();
        }
    }

    /** A region's complex; a null fortress marks a bastion, which is not drawn. */
    private record Complex(NetherFortressShapes.Fortress fortress) {}

    private static Complex solveComplex(long seed, SeedColumnSampler sampler, int regionX, int regionZ) {
        long site = Structures.siteInRegion(seed, Structures.Set.NETHER_COMPLEX, regionX, regionZ);
        int chunkX = Structures.chunkX(site), chunkZ = Structures.chunkZ(site);
        // The complex's own random, seeded from its chunk as large features are.
        Random random = new Random(seed);
        long a = random.nextLong();
        long b = random.nextLong();
        random.setSeed(chunkX * a ^ chunkZ * b ^ seed);
        int centreX = (chunkX << 4) + 8;
        int centreZ = (chunkZ << 4) + 8;
        // A bastion may not stand in the basalt deltas, and there the site falls back to the fortress.
        boolean fortress = random.nextInt(COMPLEX_WEIGHT) < FORTRESS_WEIGHT
                || NetherBiomes.at(sampler, centreX, centreZ) == NetherBiomes.BASALT_DELTAS;
        if (!fortress) {
            BASTIONS.incrementAndGet();
            return new Complex(null);
        }
        FORTRESSES.incrementAndGet();
        int deckY = DECK_MIN_Y + random.nextInt(DECK_MAX_Y - DECK_MIN_Y + 1);
        return new Complex(NetherFortressShapes.layout(random, centreX, centreZ, deckY));
    }

    /**
     * Cover for a column: a fortress when structures are on, else by biome fungi and plants when vegetation is on,
     * basalt in the deltas, fire on the wastes and soul sand valleys. Returns whether anything was placed.
     */
    public static boolean sample(
            long seed,
            SeedColumnSampler sampler,
            NetherGround ground,
            NetherBiomes biome,
            int x,
            int z,
            Cover out,
            boolean vegetationEnabled,
            boolean structuresEnabled) {
        // Cleared first, so a false return always leaves nothing to draw.
        out.clear();
        COLUMNS.incrementAndGet();
        if (structuresEnabled && sampleFortress(seed, sampler, ground, x, z, out)) {
            return true;
        }
        switch (biome) {
            case CRIMSON_FOREST:
            case WARPED_FOREST:
                return vegetationEnabled && sampleForest(seed, sampler, ground, biome, x, z, out);
            case BASALT_DELTAS:
                return sampleBasalt(seed, ground, x, z, out);
            default:
                return sampleFire(seed, ground, x, z, out);
        }
    }

    private static boolean sampleFortress(
            long seed, SeedColumnSampler sampler, NetherGround ground, int x, int z, Cover out) {
        int reachChunks = (NetherFortressShapes.MAX_REACH >> 4) + 1;
        // A site lies inside its region, so the regions whose sites can reach the column are found from its chunk.
        int chunkX = x >> 4, chunkZ = z >> 4;
        for (int regionX = Math.floorDiv(chunkX - reachChunks, COMPLEX_SPACING);
                regionX <= Math.floorDiv(chunkX + reachChunks, COMPLEX_SPACING);
                regionX++) {
            for (int regionZ = Math.floorDiv(chunkZ - reachChunks, COMPLEX_SPACING);
                    regionZ <= Math.floorDiv(chunkZ + reachChunks, COMPLEX_SPACING);
                    regionZ++) {
                NetherFortressShapes.Fortress fortress = ground.complexes().at(seed, sampler, regionX, regionZ);
                if (fortress == null || !NetherFortressShapes.covers(fortress, x, z)) {
                    continue;
                }
                out.fortress = fortress;
                out.base = fortress.bottom();
                out.shapeTop = NetherFortressShapes.topAt(fortress, x, z);
                FORTRESS_COLUMNS.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    private static boolean sampleForest(
            long seed, SeedColumnSampler sampler, NetherGround ground, NetherBiomes biome, int x, int z, Cover out) {
        List<TreeTemplate> fungi = biome == NetherBiomes.CRIMSON_FOREST ? CRIMSON_FUNGI : WARPED_FUNGI;
        if (loaded && !fungi.isEmpty() && sampleFungus(seed, sampler, ground, biome, fungi, x, z, out)) {
            FUNGI.incrementAndGet();
            return true;
        }
        if (EndFeatures.hash01(seed, x, z, SALT_PLANT) >= PLANT_CHANCE) {
            return false;
        }
        int floor = ground.floorAt(x, z);
        if (floor == NetherGround.NONE) {
            return false;
        }
        TreeTemplate.Column[] plants = biome == NetherBiomes.CRIMSON_FOREST ? CRIMSON_PLANTS : WARPED_PLANTS;
        // The plant hash is below PLANT_CHANCE here, so it is rescaled to pick among the plants.
        out.spans = plants[(int) (EndFeatures.hash01(seed, x, z, SALT_PLANT) / PLANT_CHANCE * plants.length)];
        out.base = floor + 1;
        PLANTS.incrementAndGet();
        return true;
    }

    private static boolean sampleFungus(long seed, SeedColumnSampler sampler, NetherGround ground, NetherBiomes biome,
            List<TreeTemplate> fungi, int x, int z, Cover out) {
        int reach = FUNGUS_JITTER + EndFeatures.maxRadius(fungi);
        for (int cellX = Math.floorDiv(x - reach, FUNGUS_GRID); cellX <= Math.floorDiv(x + reach, FUNGUS_GRID); cellX++) {
            for (int cellZ = Math.floorDiv(z - reach, FUNGUS_GRID); cellZ <= Math.floorDiv(z + reach, FUNGUS_GRID); cellZ++) {
                if (EndFeatures.hash01(seed, cellX, cellZ, SALT_FUNGUS) >= FUNGUS_CHANCE) {
                    continue;
                }
                int centreX = cellX * FUNGUS_GRID + jitter(seed, cellX, cellZ, SALT_FUNGUS_X);
                int centreZ = cellZ * FUNGUS_GRID + jitter(seed, cellX, cellZ, SALT_FUNGUS_Z);
                TreeTemplate template =
                        fungi.get((int) (EndFeatures.hash01(seed, cellX, cellZ, SALT_FUNGUS_VARIANT) * fungi.size()));
                int rotation = (int) (EndFeatures.hash01(seed, cellX, cellZ, SALT_FUNGUS_ROTATION) * 4);
                TreeTemplate.Column column = template.columnAt(rotation, x - centreX, z - centreZ);
                if (column == null || column.spans().length == 0) {
                    continue;
                }
                // A fungus grows only in its own forest, so none hangs over a neighbouring biome's edge.
                if (NetherBiomes.at(sampler, centreX, centreZ) != biome) {
                    continue;
                }
                // Read at the stem, so the whole fungus stands at one height.
                int floor = ground.floorAt(centreX, centreZ);
                if (floor == NetherGround.NONE) {
                    continue;
                }
                out.spans = column;
                out.base = floor + 1;
                return true;
            }
        }
        return false;
    }

    private static boolean sampleBasalt(long seed, NetherGround ground, int x, int z, Cover out) {
        int cellX = Math.floorDiv(x, BASALT_GRID);
        int cellZ = Math.floorDiv(z, BASALT_GRID);
        if (EndFeatures.hash01(seed, cellX, cellZ, SALT_BASALT) >= BASALT_CLUSTER_CHANCE) {
            return false;
        }
        // One cell hash decides both the cluster's radius and whether it grows tall.
        double cell = EndFeatures.hash01(seed, cellX, cellZ, SALT_BASALT_HEIGHT);
        int radius = cell < 0.5 ? 1 : 2;
        int centreX = cellX * BASALT_GRID + BASALT_GRID / 2;
        int centreZ = cellZ * BASALT_GRID + BASALT_GRID / 2;
        if (Math.abs(x - centreX) > radius || Math.abs(z - centreZ) > radius) {
            return false;
        }
        int floor = ground.floorAt(x, z);
        if (floor == NetherGround.NONE) {
            return false;
        }
        int tallest = cell < TALL_BASALT_CHANCE ? 2 * BASALT_MAX : BASALT_MAX;
        int height = 1 + (int) (EndFeatures.hash01(seed, x, z, SALT_BASALT_HEIGHT) * tallest);
        out.shape = Shape.BASALT;
        out.base = floor + 1;
        out.shapeTop = out.base + height;
        BASALT.incrementAndGet();
        return true;
    }

    private static boolean sampleFire(long seed, NetherGround ground, int x, int z, Cover out) {
        int cellX = Math.floorDiv(x, PATCH_GRID);
        int cellZ = Math.floorDiv(z, PATCH_GRID);
        if (EndFeatures.hash01(seed, cellX, cellZ, SALT_PATCH) >= FIRE_PATCH_CHANCE) {
            return false;
        }
        int centreX = cellX * PATCH_GRID + PATCH_GRID / 2;
        int centreZ = cellZ * PATCH_GRID + PATCH_GRID / 2;
        int dx = x - centreX, dz = z - centreZ;
        if (dx * dx + dz * dz > PATCH_RADIUS * PATCH_RADIUS || EndFeatures.hash01(seed, x, z, SALT_FIRE) >= FIRE_CHANCE) {
            return false;
        }
        int floor = ground.floorAt(x, z);
        if (floor == NetherGround.NONE) {
            return false;
        }
        out.shape = Shape.FIRE;
        out.base = floor + 1;
        out.shapeTop = floor + 2;
        FIRE.incrementAndGet();
        return true;
    }

    private static TreeTemplate.Column[] plants(Block... blocks) {
        TreeTemplate.Column[] columns = new TreeTemplate.Column[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            BlockState state = blocks[i].defaultBlockState();
            columns[i] = new TreeTemplate.Column(new TreeTemplate.Span[] {new TreeTemplate.Span(0, 1, state)}, 1);
        }
        return columns;
    }

    private static int jitter(long seed, int cellX, int cellZ, long salt) {
        // Maps the hash onto -2..+2.
        return (int) (EndFeatures.hash01(seed, cellX, cellZ, salt) * (2 * FUNGUS_JITTER + 1)) - FUNGUS_JITTER;
    }
}
