package mobius.seedrenderer.dh;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import mobius.seedrenderer.SeedRenderer;

/** Loads each species' tree templates once and rotation-bakes them. */
public final class TreeTemplates {

    /**
     * A species' candidate templates with cumulative selection weights.
     *
     * @param variants           the loaded templates
     * @param cumulativeWeights  cumulative weights, normalized; {@code roll < cumulativeWeights[i]} selects
     *                           {@code variants[i]}
     * @param maxRadius          the largest column radius across variants
     */
    public record Set(TreeTemplate[] variants, double[] cumulativeWeights, int maxRadius) {
        /**
         * The variant a uniform random value picks.
         *
         * @param random in {@code [0, 1)}
         * @return the template to plant
         */
        public TreeTemplate pick(double random) {
            // A linear scan over cumulative weights. Oak's {0.1, 1, 1} normalizes to roughly
            // 0.048, 0.524 and 1.0.
            for (int i = 0; i < cumulativeWeights.length; i++) {
                if (random < cumulativeWeights[i]) {
                    return variants[i];
                }
            }
            // Reached when rounding leaves the last cumulative weight just under the roll, or when
            // the roll is at least 1.
            return variants[variants.length - 1];
        }
    }

    private static final double RARE = 0.10;
    private static final double ISLAND_ONLY = 0.17647058823529413;
    private static final double UNCOMMON = 0.45;
    private static final Map<TreeSpecies, Set> SETS = new EnumMap<>(TreeSpecies.class);
    private static volatile boolean loaded;

    private TreeTemplates() {}

    /**
     * The loaded template set for a species, or {@code null} when no template is installed.
     *
     * @param species the tree species
     * @return its variants, or null
     */
    public static Set of(TreeSpecies species) {
        return SETS.get(species);
    }

    /**
     * The largest column radius across a species' variants, or zero when none.
     *
     * @param species the tree species
     * @return the half-XZ extent in blocks
     */
    public static int maxRadiusOf(TreeSpecies species) {
        Set set = SETS.get(species);
        return set == null ? 0 : set.maxRadius();
    }

    /** Decodes every installed tree template. Idempotent and thread-safe; a species with no file loads none. */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // The flag is set before loading, so a later call never loads again, even after a partial
        // load.
        loaded = true;

        define(TreeSpecies.OAK, "oak", 3, new double[] { RARE, 1, 1 });
        define(TreeSpecies.BIRCH, "birch", 3, new double[] { 1, 1, RARE });
        define(TreeSpecies.CHERRY, "cherry", 3, null);
        define(TreeSpecies.DARK_OAK, "dark_oak", 2, null);
        define(TreeSpecies.PALE_OAK, "pale_oak", 2, null);
        define(TreeSpecies.ACACIA, "acacia", 3, null);
        define(TreeSpecies.JUNGLE, "jungle_small", 2, null);
        define(TreeSpecies.MEGA_JUNGLE, "jungle_big", 2, null);
        define(TreeSpecies.MANGROVE, "mangrove", 2, null);
        define(TreeSpecies.SPRUCE, "spruce_small", 2, null);
        define(TreeSpecies.MEGA_SPRUCE, "spruce_big", 3, new double[] { 1, 1, RARE });
        define(TreeSpecies.SWAMP_OAK, "swamp_oak", 2, null);
        define(TreeSpecies.ICE_SPIKE, "ice_spike", 3, new double[] { RARE, 1, 1 });
        define(TreeSpecies.RED_MUSHROOM, "red_mushroom", 1, null);
        // The same red_mushroom files load again as an independent set with their own weights.
        // Variant 2 is weighted here but not in the one-variant RED_MUSHROOM set.
        define(TreeSpecies.ISLAND_RED_MUSHROOM, "red_mushroom", 2, new double[] { 1, ISLAND_ONLY });
        double[] iceberg = { RARE, 1, RARE, 1, 1, 1, UNCOMMON };
        // Both iceberg species decode the same seven files separately, with the waterline anchor.
        define(TreeSpecies.ICEBERG, "iceberg", 7, iceberg, TreeTemplate.Anchor.WATERLINE);
        define(TreeSpecies.BLUE_ICEBERG, "iceberg", 7, iceberg, TreeTemplate.Anchor.WATERLINE);

        SeedRenderer.LOGGER.info("Seed Renderer loaded {} tree templates", SETS.size());
    }

    /** Loads a species' {@code _1.._n} files; a missing file is skipped so a partial set still loads. */
    private static void define(TreeSpecies species, String prefix, int max, double[] weights) {
        define(species, prefix, max, weights, TreeTemplate.Anchor.TRUNK);
    }

    private static void define(TreeSpecies species, String prefix, int max, double[] weights,
            TreeTemplate.Anchor anchor) {
        List<TreeTemplate> loadedVariants = new ArrayList<>(max);
        List<Double> keptWeights = new ArrayList<>(max);

        for (int i = 1; i <= max; i++) {
            String path = "/assets/seedrenderer/trees/" + prefix + "_" + i + ".nbt";
            // getResourceAsStream returns null for a missing file. try-with-resources skips close
            // on null.
            try (InputStream in = TreeTemplates.class.getResourceAsStream(path)) {
                if (in == null) {
                    SeedRenderer.LOGGER.warn("Seed Renderer missing tree template {}", path);
                    continue;
                }
                loadedVariants.add(TreeTemplate.load(prefix + "_" + i, in, anchor));
                // Weights are indexed by file number, so a missing file drops its weight too. When
                // weights is given, it needs at least max entries.
                keptWeights.add(weights == null ? 1.0 : weights[i - 1]);
            } catch (Exception unreadable) {
                SeedRenderer.LOGGER.warn("Seed Renderer could not read tree template {}: {}", path,
                        unreadable.toString());
            }
        }
        // A species with no readable file gets no entry, so of returns null and maxRadiusOf
        // returns 0.
        if (loadedVariants.isEmpty()) {
            return;
        }

        double total = 0;
        for (double weight : keptWeights) {
            total += weight;
        }
        double[] cumulative = new double[loadedVariants.size()];
        double running = 0;
        int maxRadius = 0;
        for (int i = 0; i < loadedVariants.size(); i++) {
            // Dividing by the total normalizes the weights, so the weights need not sum to 1.
            running += keptWeights.get(i) / total;
            cumulative[i] = running;
            maxRadius = Math.max(maxRadius, loadedVariants.get(i).maxRadius());
        }
        SETS.put(species, new Set(loadedVariants.toArray(new TreeTemplate[0]), cumulative, maxRadius));
    }

}
