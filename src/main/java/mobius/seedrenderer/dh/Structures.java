package mobius.seedrenderer.dh;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Where the seed puts each structure, and the captured shapes drawn there.
 * <p>
 * Placement follows the random-spread rule: the world is cut into square regions of
 * {@code spacing} chunks, and each region holds exactly one candidate chunk, drawn from a random
 * seeded by the world seed, the region and the set's salt. Whether the candidate really carries
 * the structure is then decided by the set's frequency and extra rule, its biome and its ground.
 */
public final class Structures {

    /** Region multipliers mixed into the placement seed, so neighbouring regions draw apart. */
    private static final long REGION_X_MULTIPLIER = 341873128712L;
    private static final long REGION_Z_MULTIPLIER = 132897987541L;

    /** An outpost keeps this many chunks clear of any village site. */
    private static final int OUTPOST_VILLAGE_CLEARANCE = 10;

    /** No End city stands this close to the origin, where the central island and its void ring are. */
    private static final int END_CITY_MIN_DISTANCE_CHUNKS = 64;

    /** Each structure kind placed by its own spread. */
    public enum Set {
        VILLAGE(34, 8, 10387312, 1.0f, false, Biomes.PLAINS, Biomes.MEADOW, Biomes.DESERT, Biomes.SAVANNA,
                Biomes.TAIGA, Biomes.SNOWY_PLAINS),
        DESERT_PYRAMID(32, 8, 14357617, 1.0f, false, Biomes.DESERT),
        JUNGLE_TEMPLE(32, 8, 14357619, 1.0f, false, Biomes.JUNGLE, Biomes.BAMBOO_JUNGLE),
        PILLAGER_OUTPOST(32, 8, 165745296, 0.2f, false, Biomes.PLAINS, Biomes.DESERT, Biomes.SAVANNA,
                Biomes.TAIGA, Biomes.SNOWY_PLAINS, Biomes.MEADOW, Biomes.GROVE, Biomes.CHERRY_GROVE,
                Biomes.SNOWY_SLOPES, Biomes.FROZEN_PEAKS, Biomes.JAGGED_PEAKS, Biomes.STONY_PEAKS),
        /* A monument is found from its centre, which must lie in deep water. */
        OCEAN_MONUMENT(32, 5, 10387313, 1.0f, true, Biomes.DEEP_OCEAN, Biomes.DEEP_COLD_OCEAN,
                Biomes.DEEP_LUKEWARM_OCEAN, Biomes.DEEP_FROZEN_OCEAN),
        /* A well is a per-chunk feature, so every chunk is its own region with a small chance. */
        DESERT_WELL(1, 0, 30010, 1.0f / 1000.0f, false, Biomes.DESERT),
        END_CITY(20, 11, 10387313, 1.0f, true, Biomes.END_HIGHLANDS, Biomes.END_MIDLANDS),
        /* Fortresses and bastions share the Nether's one spread; NetherFeatures draws which a site holds. */
        NETHER_COMPLEX(27, 4, 30084232, 1.0f, false);

        /** Region side in chunks. */
        public final int spacing;
        /** The candidate keeps at least this many chunks from the next region's. */
        public final int separation;
        /** Mixed into the placement seed, so sets sharing a spacing still pick their own chunks. */
        public final int salt;
        /** Chance that a candidate carries the structure at all. */
        public final float frequency;
        /** Whether the candidate leans to the middle of its region (mean of two draws). */
        public final boolean triangular;
        private final List<ResourceKey<Biome>> biomes;

        @SafeVarargs
        Set(final int spacing, final int separation, final int salt, final float frequency,
            final boolean triangular, final ResourceKey<Biome>... biomes) {
            this.spacing = spacing;
            this.separation = separation;
            this.salt = salt;
            this.frequency = frequency;
            this.triangular = triangular;
            this.biomes = List.of(biomes);
        }
    }

    /** The sets standing in the overworld, in the order their structures win where they overlap. */
    public static final List<Set> OVERWORLD = List.of(Set.VILLAGE, Set.DESERT_PYRAMID, Set.JUNGLE_TEMPLE,
            Set.PILLAGER_OUTPOST, Set.OCEAN_MONUMENT, Set.DESERT_WELL);

    /** The village look a biome builds, each with its own centre and houses. */
    private enum Style {
        PLAINS(Biomes.PLAINS, Biomes.MEADOW),
        DESERT(Biomes.DESERT),
        SAVANNA(Biomes.SAVANNA),
        TAIGA(Biomes.TAIGA),
        SNOWY(Biomes.SNOWY_PLAINS);

        private final List<ResourceKey<Biome>> biomes;

        @SafeVarargs
        Style(final ResourceKey<Biome>... biomes) {
            this.biomes = List.of(biomes);
        }
    }

    /** Capture files per family: {@code <family>_1.nbt} up to this many. */
    private static final int CENTRE_VARIANTS = 1;
    private static final int HOUSE_VARIANTS = 2;
    private static final int STRUCTURE_VARIANTS = 1;

    private static final TreeTemplate[] NONE = new TreeTemplate[0];

    /* Filled only inside load(), before loaded is set. */
    private static final Map<Set, TreeTemplate[]> TEMPLATES = new EnumMap<>(Set.class);
    private static final Map<Style, TreeTemplate[]> CENTRES = new EnumMap<>(Style.class);
    private static final Map<Style, TreeTemplate[]> HOUSES = new EnumMap<>(Style.class);
    private static int maxRadius;
    /** Written last in load(); a reader that sees it true sees the filled maps. */
    private static volatile boolean loaded;

    private Structures() {
    }

    /** Loads every structure capture once; a missing one leaves its structure out. */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        for (final Set set : OVERWORLD) {
            if (set != Set.VILLAGE) {
                TEMPLATES.put(set, family(set.name().toLowerCase(Locale.ROOT), STRUCTURE_VARIANTS));
            }
        }
        for (final Style style : Style.values()) {
            final String prefix = "village_" + style.name().toLowerCase(Locale.ROOT);
            CENTRES.put(style, family(prefix + "_centre", CENTRE_VARIANTS));
            HOUSES.put(style, family(prefix + "_house", HOUSE_VARIANTS));
        }
        int count = 0;
        for (final Map<?, TreeTemplate[]> map : List.of(TEMPLATES, CENTRES, HOUSES)) {
            for (final TreeTemplate[] templates : map.values()) {
                for (final TreeTemplate template : templates) {
                    maxRadius = Math.max(maxRadius, template.maxRadius());
                    count++;
                }
            }
        }
        SeedRenderer.LOGGER.info("Seed Renderer loaded {} structure captures (reach {})", count, maxRadius);
        loaded = true;
    }

    /** Reads {@code <prefix>_1..max}, skipping any that are missing or unreadable. */
    private static TreeTemplate[] family(final String prefix, final int max) {
        final List<TreeTemplate> found = new ArrayList<>(max);
        for (int i = 1; i <= max; i++) {
            // A structure stands on its footprint; it has no trunk to pin.
            final TreeTemplate template = EndFeatures.read("structure", "structures", prefix + "_" + i,
                    TreeTemplate.Anchor.FOOTPRINT);
            if (template != null) {
                found.add(template);
            }
        }
        return found.toArray(NONE);
    }

    /** The widest reach of any loaded structure capture from its centre; 0 when none loaded. */
    public static int maxRadius() {
        return loaded ? maxRadius : 0;
    }

    /**
     * The candidate chunk of a region, packed with 16 further bits of the region's draw.
     * <p>
     * Chunk x takes the top 24 bits and chunk z the next 24, which covers the world border many
     * times over; the low 16 bits vary per site and pick rotations and variants.
     */
    public static long siteInRegion(final long seed, final Set set, final int regionX, final int regionZ) {
        final Random random = new Random(seed + regionX * REGION_X_MULTIPLIER + regionZ * REGION_Z_MULTIPLIER
                + set.salt);
        final int range = set.spacing - set.separation;
        // Both offsets are drawn before the extra bits, so the spare draw never moves the site.
        final int offsetX = offset(random, range, set.triangular);
        final int offsetZ = offset(random, range, set.triangular);
        final int chunkX = regionX * set.spacing + offsetX;
        final int chunkZ = regionZ * set.spacing + offsetZ;
        return ((long) chunkX << 40) | ((chunkZ & 0xFFFFFFL) << 16) | random.nextInt(1 << 16);
    }

    private static int offset(final Random random, final int range, final boolean triangular) {
        return triangular ? (random.nextInt(range) + random.nextInt(range)) / 2 : random.nextInt(range);
    }

    /** The chunk x of a packed site. */
    public static int chunkX(final long site) {
        return (int) (site >> 40);
    }

    /** The chunk z of a packed site. */
    public static int chunkZ(final long site) {
        // Shifting z's 24 bits to the top first lets the arithmetic shift restore its sign.
        return (int) (site << 24 >> 40);
    }

    /**
     * Whether a candidate chunk carries its set's structure before any biome or ground is asked:
     * the set's frequency, an outpost's distance from villages, an End city's from the origin.
     */
    public static boolean carriesStructure(final long seed, final Set set, final int chunkX, final int chunkZ) {
        if (set.frequency < 1.0f && chunkRandom(seed + set.salt, chunkX, chunkZ).nextFloat() >= set.frequency) {
            return false;
        }
        if (set == Set.PILLAGER_OUTPOST) {
            return !nearVillageSite(seed, chunkX, chunkZ);
        }
        if (set == Set.END_CITY) {
            return (long) chunkX * chunkX + (long) chunkZ * chunkZ
                    >= END_CITY_MIN_DISTANCE_CHUNKS * END_CITY_MIN_DISTANCE_CHUNKS;
        }
        return true;
    }

    /** Whether any village candidate lies within the outpost clearance of a chunk. */
    private static boolean nearVillageSite(final long seed, final int chunkX, final int chunkZ) {
        final int spacing = Set.VILLAGE.spacing;
        for (int rx = Math.floorDiv(chunkX - OUTPOST_VILLAGE_CLEARANCE, spacing);
             rx <= Math.floorDiv(chunkX + OUTPOST_VILLAGE_CLEARANCE, spacing); rx++) {
            for (int rz = Math.floorDiv(chunkZ - OUTPOST_VILLAGE_CLEARANCE, spacing);
                 rz <= Math.floorDiv(chunkZ + OUTPOST_VILLAGE_CLEARANCE, spacing); rz++) {
                final long village = siteInRegion(seed, Set.VILLAGE, rx, rz);
                if (Math.abs(chunkX(village) - chunkX) <= OUTPOST_VILLAGE_CLEARANCE
                        && Math.abs(chunkZ(village) - chunkZ) <= OUTPOST_VILLAGE_CLEARANCE) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The quarter-turns (0..3) a structure takes at a chunk. */
    public static int rotationAt(final long seed, final int chunkX, final int chunkZ) {
        return chunkRandom(seed, chunkX, chunkZ).nextInt(4);
    }

    private static Random chunkRandom(final long seed, final int chunkX, final int chunkZ) {
        return new Random(seed ^ (chunkX * REGION_X_MULTIPLIER + chunkZ * REGION_Z_MULTIPLIER));
    }

    /** Whether a set's structure may stand in a biome. */
    public static boolean allowedIn(final Set set, final Holder<Biome> biome) {
        return isAny(biome, set.biomes);
    }

    private static boolean isAny(final Holder<Biome> biome, final List<ResourceKey<Biome>> keys) {
        for (final ResourceKey<Biome> key : keys) {
            if (biome.is(key)) {
                return true;
            }
        }
        return false;
    }

    /** The capture a site of any set but the village stands. Null when none is loaded. */
    public static TreeTemplate templateFor(final Set set, final Holder<Biome> biome, final long site) {
        return pick(TEMPLATES.get(set), site);
    }

    /** The centre piece of a village in the style of its biome, or null outside village biomes. */
    public static TreeTemplate villageCentre(final Holder<Biome> biome, final long site) {
        final Style style = styleOf(biome);
        return style == null ? null : pick(CENTRES.get(style), site);
    }

    /** A house in the style of the village's biome, picked by the plot's hash. */
    public static TreeTemplate villageHouse(final Holder<Biome> biome, final long hash) {
        final Style style = styleOf(biome);
        // The top 16 bits are the only ones the plot's rotation and position leave unused.
        return style == null ? null : pick(HOUSES.get(style), hash >>> 48);
    }

    private static Style styleOf(final Holder<Biome> biome) {
        for (final Style style : Style.values()) {
            if (isAny(biome, style.biomes)) {
                return style;
            }
        }
        return null;
    }

    private static TreeTemplate pick(final TreeTemplate[] templates, final long bits) {
        // Before load, or with every variant missing, there is nothing to pick.
        if (templates == null || templates.length == 0) {
            return null;
        }
        return templates[Math.floorMod(bits, templates.length)];
    }
}
