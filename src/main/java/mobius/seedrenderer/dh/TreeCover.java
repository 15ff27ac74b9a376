package mobius.seedrenderer.dh;

/**
 * Deterministic tree placement for the far layers: one presence draw per {@link #GRID}-block cell, a jittered centre, a
 * weighted species pick, and then either an authored template or a generic canopy profile for the column asked about.
 */
public final class TreeCover {

    /** Cell size of the placement grid, in blocks. */
    public static final int GRID = 5;

    /**
     * Cell probability is treesPerChunk × CELL_AREA / CHUNK_AREA. For example, 4 trees per chunk
     * gives 4 × 25 / 256 ≈ 0.39 per cell. CELL_AREA must stay GRID squared, or densities drift
     * when GRID changes.
     */
    private static final double CHUNK_AREA = 256.0;
    private static final double CELL_AREA = 25.0;
    /** Upper bound on a cell's presence probability. */
    private static final double MAX_CELL_PROBABILITY = 0.9;

    /** Slope test: how far out the neighbours are sampled, and the largest height spread a tree still grows on. */
    private static final int STEEP_SPAN = 3;
    /**
     * Compared against the spread of the four samples and the centre's own height together. For
     * example, a base of 64 with neighbours from 60 to 70 spreads 10, so it is too steep.
     */
    private static final int MAX_SLOPE_DROP = 7;

    /** Kelp rarity: the share of 40-block patches kelp grows in at all, then the density inside one. */
    private static final int KELP_PATCH_SIZE = 40;
    /**
     * Both draws must pass, so about 0.62 × 0.16 ≈ 0.10 of all columns carry kelp.
     */
    private static final double KELP_PATCH_CHANCE = 0.62;
    private static final double KELP_DENSITY_IN_PATCH = 0.16;

    /**
     * Each draw has its own salt so draws for the same cell or column are independent. Changing
     * one salt reshuffles that draw everywhere.
     */
    private static final long SALT_KELP_PATCH = 0xC2B2_AE3D_27D4_EB4FL;
    private static final long SALT_KELP = 0x1656_67B1_9E37_79F9L;
    private static final long SALT_KELP_HEIGHT = 0x27D4_EB2F_1656_67C5L;
    private static final long SALT_VARIANT = 0x2545_F491_4F6C_DD1DL;
    private static final long SALT_ROTATION = -8161530843051276573L;

    private static final int ICE_SHEET_MARGIN = 2;

    /** Sea-ice noise: the coarse floe scale and the fine fringe scale. */
    private static final int FLOE_SIZE = 34;
    private static final int FLOE_FRINGE_SIZE = 5;
    /** How strongly the fringe noise bends the floe edge. */
    private static final double FLOE_FRINGE_STRENGTH = 0.45;

    /** How far, in blocks, the sea-ice noise moves an iceberg plate's edge. */
    private static final double ICE_SHEET_FRINGE = 7.0;

    /**
     * How many lobes an iceberg plate has around its centre, each scaling the plate's radius by a factor between
     * {@link #PLATE_LOBE_MIN} and {@link #PLATE_LOBE_MAX}.
     */
    private static final int PLATE_LOBES = 7;

    /**
     * With these bounds a lobe spans 0.45 to 1.55 times the reach. For a reach of 12 that is 5.4
     * to 18.6 blocks before extension and fringe.
     */
    private static final double PLATE_LOBE_MIN = 0.45;
    private static final double PLATE_LOBE_MAX = 1.55;

    private static final long SALT_PLATE_LOBE = -6752110988234923001L;

    private static final long SALT_FROZEN_FRINGE = 0x94D0_49BB_1331_11EBL;
    private static final long SALT_FROZEN = 0x9E37_79B9_7F4A_7C15L;
    /**
     * jitter() yields (0..4) − 2, so a centre moves at most 2 blocks from its cell corner. That
     * bound feeds every search-distance test.
     */
    private static final int JITTER = 2;
    /** Search reach when the rule is resolved per cell through {@link Ground}. */
    private static final int SEARCH_REACH = 10;

    /**
     * The highest presence probability of any rule with a floating species, raised by {@link Rule#of}. Cells beyond the
     * near reach must pass this draw before their rule is looked up.
     */
    private static volatile double floatingPresenceCeiling;

    /**
     * The presence draw is read with this salt in several places. All of them must see the same
     * number for the far-cell shortcut to agree with the full test.
     */
    private static final long SALT_PRESENT = 0x0000_0000_0000_0007L;
    private static final long SALT_SPECIES = 0x0000_0000_0000_0013L;
    private static final long SALT_HEIGHT = 0x0000_0000_0000_0029L;
    private static final long SALT_JITTER_X = 0x0000_0000_0000_0051L;
    private static final long SALT_JITTER_Z = 0x0000_0000_0000_0071L;

    private TreeCover() {}

    /**
     * A biome's tree density and weighted species mix.
     */
    public record Rule(double treesPerChunk, TreeSpecies[] species, double[] cumulative, float maxReach) {

        /**
         * Weights are normalised into running sums; weights {3, 1} become {0.75, 1.0}. species and
         * weights must be the same length, since pick() indexes species by the sum's position.
         */
        public static Rule of(final double treesPerChunk,
                              final TreeSpecies[] species,
                              final double[] weights) {
            double total = 0.0;
            for (final double weight : weights) {
                total += weight;
            }
            final double[] cumulative = new double[weights.length];
            double running = 0.0;
            for (int i = 0; i < weights.length; i++) {
                running += weights[i] / total;
                cumulative[i] = running;
            }
            float reach = 0.0f;
            boolean floats = false;
            for (final TreeSpecies candidate : species) {
                reach = Math.max(reach, candidate.canopyRadius());
                floats |= candidate.floats();
            }
            // maxReach is the widest canopy plus JITTER. For example, oak alone gives 2.4 + 2 =
            // 4.4.
            final Rule rule = new Rule(treesPerChunk, species, cumulative, reach + JITTER);
            // The ceiling only ever grows, and it starts at 0. Until a rule with a floating
            // species is built, every far cell fails the shortcut draw.
            if (floats) {
                floatingPresenceCeiling = Math.max(floatingPresenceCeiling, rule.cellProbability());
            }
            return rule;
        }

        /** A biome that plants one tree type and nothing else. */
        public static Rule single(final double treesPerChunk,
                                  final TreeSpecies species) {
            return of(treesPerChunk, new TreeSpecies[]{species}, new double[]{1.0});
        }

        /**
         * roll is in [0, 1). The last-species fallback covers a final running sum that rounds to
         * just under 1.0.
         */
        TreeSpecies pick(final double roll) {
            for (int i = 0; i < this.cumulative.length; i++) {
                if (roll < this.cumulative[i]) {
                    return this.species[i];
                }
            }
            return this.species[this.species.length - 1];
        }

        double cellProbability() {
            // Capped at 0.9, so even dense rules leave some cells empty; 10 per chunk would give
            // 0.98 before the cap.
            return Math.min(MAX_CELL_PROBABILITY, this.treesPerChunk * (CELL_AREA / CHUNK_AREA));
        }
    }

    /** The terrain around a column, for placements whose cells reach beyond it. */
    public interface Ground {

        /** The surface top at any column. */
        int surfaceTopAt(int blockX, int blockZ);

        /** The water top; a floating species sits no lower than this. */
        int waterTop();

        /** The rule at a cell's own centre. */
        Rule ruleAt(int blockX, int blockZ);
    }

    /**
     * The winning tree over a column: either a template column with its base, or the generic trunk and leaf heights.
     */
    public static final class Canopy {

        public TreeSpecies species;
        public boolean present;
        /** The column is directly over the trunk. */
        public boolean trunk;
        public int trunkTop;
        /** Generic shape only: the lowest leaf. */
        public int leafBottom;
        public int leafTop;
        /** Template shape only: the winning column, {@code null} for the generic shape. */
        public TreeTemplate.Column template;
        public int templateBase;

        /**
         * Only the flags and references are reset. The numeric fields keep stale values and mean
         * something only while present is true.
         */
        void clear() {
            this.present = false;
            this.trunk = false;
            this.species = null;
            this.template = null;
        }

        int top() {
            // Template trees measure from their base, generic ones from the stored leaf top.
            return this.template != null ? this.templateBase + this.template.top() : this.leafTop;
        }
    }

    /**
     * Finds the tallest tree over a column. Without {@link Ground}, the given surface and rule apply to every cell; with
     * one, each cell reads its own surface and rule. Writes into {@code out}, which it clears first, and reports whether
     * anything landed.
     */
    public static boolean sample(final long seed,
                                 final int blockX,
                                 final int blockZ,
                                 final int surfaceTop,
                                 final Rule rule,
                                 final Ground ground,
                                 final Canopy out) {
        out.clear();
        if (ground == null) {
            return sampleWithin(seed, blockX, blockZ, surfaceTop, rule, null, out, 0);
        }
        // With ground, the search radius comes from the column's rule but cells use their own
        // rules. The floating reach widens the search for floating species placed further away.
        final int floatingReach = floatingRadius(rule);
        return sampleWithin(seed, blockX, blockZ, surfaceTop,
                null, ground, out, floatingReach > 0 ? floatingReach + JITTER : 0);
    }

    /**
     * How far a rule's floating species can reach from their centre, or 0 when nothing here floats.
     */
    private static int floatingRadius(final Rule rule) {
        if (rule == null) {
            return 0;
        }
        int radius = 0;
        for (final TreeSpecies species : rule.species()) {
            if (species.floats()) {
                // The template radius is scaled by √2 and rounded up; a radius of 8 becomes
                // ceil(11.31) = 12.
                radius = Math.max(radius, (int) Math.ceil(TreeTemplates.maxRadiusOf(species) * Math.sqrt(2.0)));
            }
        }
        return radius;
    }

    private static boolean sampleWithin(final long seed,
                                        final int blockX,
                                        final int blockZ,
                                        final int surfaceTop,
                                        final Rule columnRule,
                                        final Ground ground,
                                        final Canopy out,
                                        int floatingReach) {
        if (columnRule == null && ground == null) {
            return false;
        }
        // Without a column rule, the per-cell rules are unknown in advance, so a fixed reach
        // stands in.
        final int nearReach = columnRule != null ? (int) Math.ceil(columnRule.maxReach()) : SEARCH_REACH;
        final int reach = Math.max(nearReach, floatingReach);
        // Cells to search on each side, rounded up. For example, reach 5 gives (5 + 2 + 4) / 5 =
        // 2, a 5×5 block of cells.
        final int search = Math.max(1, (reach + JITTER + GRID - 1) / GRID);
        final int cellX = Math.floorDiv(blockX, GRID);
        final int cellZ = Math.floorDiv(blockZ, GRID);

        for (int gz = -search; gz <= search; gz++) {
            for (int gx = -search; gx <= search; gx++) {
                final int cx = cellX + gx;
                final int cz = cellZ + gz;
                // The closest a jittered centre of this cell can come on this axis: distance to
                // the cell corner less JITTER, floored at 0.
                final float ddx = Math.max(0, Math.abs(blockX - cx * GRID) - JITTER);
                final float ddz = Math.max(0, Math.abs(blockZ - cz * GRID) - JITTER);
                final float distance2 = ddx * ddx + ddz * ddz;
                if (distance2 > reach * (float) reach) {
                    continue;
                }
                // Beyond the near reach only floating species can still arrive on this column.
                final boolean floatingOnly = distance2 > nearReach * (float) nearReach;
                // The presence draw before touching ground: a far cell that fails even the highest floating probability is absent.
                if (floatingOnly && hash01(seed, cx, cz, SALT_PRESENT) >= floatingPresenceCeiling) {
                    continue;
                }
                final int centreX = cx * GRID + jitter(seed, cx, cz, SALT_JITTER_X);
                final int centreZ = cz * GRID + jitter(seed, cx, cz, SALT_JITTER_Z);
                // The rule is read at the jittered centre, so a tree belongs to the biome its
                // trunk stands in.
                final Rule rule = columnRule != null ? columnRule : ground.ruleAt(centreX, centreZ);
                if (rule == null || hash01(seed, cx, cz, SALT_PRESENT) >= rule.cellProbability()) {
                    continue;
                }
                final TreeSpecies species = rule.pick(hash01(seed, cx, cz, SALT_SPECIES));
                // Far cells may hold land trees, but those cannot reach this column.
                if (floatingOnly && !species.floats()) {
                    continue;
                }
                final float distX = blockX - centreX;
                final float distZ = blockZ - centreZ;
                final float distance = (float) Math.sqrt(distX * distX + distZ * distZ);
                int base;
                if (ground != null) {
                    base = ground.surfaceTopAt(centreX, centreZ);
                } else {
                    base = surfaceTop;
                }
                // Floating species sit on the water; land trees skip steep ground.
                if (ground != null && species.floats()) {
                    base = Math.max(base, ground.waterTop());
                } else if (ground != null && tooSteep(ground, centreX, centreZ, base)) {
                    continue;
                }
                final TreeTemplates.Set templates = TreeTemplates.of(species);
                if (templates != null) {
                    final TreeTemplate winner = templates.pick(hash01(seed, cx, cz, SALT_VARIANT));
                    // hash01 is below 1, so the rotation is always 0 to 3 quarter turns.
                    final int rotationQuarters = (int) (hash01(seed, cx, cz, SALT_ROTATION) * 4);
                    final TreeTemplate.Column column =
                            winner.columnAt(rotationQuarters, blockX - centreX, blockZ - centreZ);
                    // A null column means this block lies outside the rotated template's
                    // footprint.
                    if (column == null) {
                        continue;
                    }
                    // The template hangs from the base less the species' sink depth.
                    if (!out.present || base - species.sinkDepth() + column.top() > out.top()) {
                        out.present = true;
                        out.species = species;
                        out.template = column;
                        out.templateBase = base - species.sinkDepth();
                    }
                    // A species with templates never falls through to the generic profile.
                    continue;
                }
                final float canopyTop = species.canopyTopAt(distance);
                // Centres and columns are whole blocks, so distances are 0, 1, √2, … and only the
                // centre column itself counts as trunk.
                final boolean trunk = distance < 0.75f;
                if (canopyTop < 0 && !trunk) {
                    continue;
                }
                final int trunkTop = base + species.trunkHeightFor((float) hash01(seed, cx, cz, SALT_HEIGHT));
                final int leafTop = trunkTop + Math.round(Math.max(canopyTop, 0.0f));
                // A strict comparison keeps the first cell visited (gz, then gx, from −search) on
                // equal heights, so ties resolve the same every time.
                if (!out.present || leafTop > out.top()) {
                    out.present = true;
                    out.species = species;
                    out.template = null;
                    out.trunk = trunk;
                    out.trunkTop = trunkTop;
                    // canopyBottomAt is zero or negative, so the leaves start at or below the
                    // trunk top. An oak at its centre hangs 2 below (−1.6 rounded).
                    out.leafBottom = trunkTop + Math.round(species.canopyBottomAt(distance));
                    out.leafTop = leafTop;
                }
            }
        }
        return out.present;
    }

    private static int jitter(final long seed, final int cx, final int cz, final long salt) {
        return (int) (hash01(seed, cx, cz, salt) * GRID) - JITTER;
    }

    /**
     * Whether an iceberg plate from any nearby cell covers this column.
     *
     * <p>
     * Each present cell's plate is a lobed outline around its centre, widened by its template's extent and bent by the
     * sea-ice noise.
     */
    public static boolean nearIceberg(final long seed,
                                      final int blockX,
                                      final int blockZ,
                                      final Rule rule) {
        if (rule == null) {
            return false;
        }
        final int reach = (int) Math.ceil(rule.maxReach()) + JITTER;
        // This only sizes the search. Each cell's own template widening comes from plateExtension.
        int footprint = Math.max(0, floatingRadius(rule) + JITTER - (int) Math.ceil(rule.maxReach()));
        // The outermost a plate edge can reach: the largest lobe, the widest template and the full
        // fringe. For example, reach 14 gives 21.7 + 7 plus footprint.
        final int furthest = (int) Math.ceil(reach * PLATE_LOBE_MAX + footprint + ICE_SHEET_FRINGE);
        final int search = Math.max(1, (furthest + JITTER + GRID - 1) / GRID);
        final int cellX = Math.floorDiv(blockX, GRID);
        final int cellZ = Math.floorDiv(blockZ, GRID);
        final double probability = rule.cellProbability();
        for (int gz = -search; gz <= search; gz++) {
            for (int gx = -search; gx <= search; gx++) {
                final int cx = cellX + gx;
                final int cz = cellZ + gz;
                // Every cell uses the column's rule here, and any present cell counts whatever
                // species it would pick.
                if (hash01(seed, cx, cz, SALT_PRESENT) >= probability) {
                    continue;
                }
                final int centreX = cx * GRID + jitter(seed, cx, cz, SALT_JITTER_X);
                final int centreZ = cz * GRID + jitter(seed, cx, cz, SALT_JITTER_Z);
                final int dx = blockX - centreX;
                final int dz = blockZ - centreZ;
                // A present cell always covers its own centre, because 0 ≤ any radius, including
                // one clamped to 0.
                if (dx * dx + dz * dz <= plateRadiusSquared(seed,
                        cx,
                        cz,
                        blockX,
                        blockZ,
                        dx,
                        dz,
                        reach,
                        plateExtension(seed, cx, cz, rule))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The squared radius of a cell's iceberg plate in the direction of the column, blending between adjacent lobes. */
    private static double plateRadiusSquared(final long seed,
                                             final int cx,
                                             final int cz,
                                             final int blockX,
                                             final int blockZ,
                                             final int dx,
                                             final int dz,
                                             final int reach,
                                             final int extension) {
        // atan2 plus π gives [0, 2π], so lobe runs from 0 to 7. The value 7 occurs straight along
        // −x with dz = 0, and plateLobe wraps it to 0 so the outline closes.
        final double angle = Math.atan2(dz, dx) + Math.PI;
        final double lobe = angle / (2.0 * Math.PI) * PLATE_LOBES;
        final int lobeIndex = (int) Math.floor(lobe);
        final double across = smoothstep(lobe - lobeIndex);
        final double here = plateLobe(seed, cx, cz, lobeIndex);
        final double next = plateLobe(seed, cx, cz, lobeIndex + 1);
        double radius = reach * (here + (next - here) * across) + extension;
        // iceCoverage lies in about [−0.225, 1.225), so this moves the edge by at most about ±5.1
        // blocks.
        radius += (iceCoverage(seed, blockX, blockZ) - 0.5) * ICE_SHEET_FRINGE;
        return radius <= 0.0 ? 0.0 : radius * radius;
    }

    /** How far the cell's picked template reaches beyond the rule's own reach, or 0 without a template. */
    private static int plateExtension(final long seed, final int cx, final int cz, final Rule rule) {
        // This repeats sampleWithin's species and variant draws with the same salts, so the plate
        // follows the template that cell actually places.
        final TreeSpecies berg = rule.pick(hash01(seed, cx, cz, SALT_SPECIES));
        final TreeTemplates.Set templates = TreeTemplates.of(berg);
        if (templates == null) {
            return 0;
        }
        final TreeTemplate winner = templates.pick(hash01(seed, cx, cz, SALT_VARIANT));
        return Math.max(0, winner.maxRadius() + JITTER - (int) Math.ceil(rule.maxReach()));
    }

    private static double plateLobe(final long seed, final int cx, final int cz, final int lobeIndex) {
        final int wrapped = Math.floorMod(lobeIndex, PLATE_LOBES);
        // cx × 7 + lobe gives each cell's seven lobes distinct keys that never collide with a
        // neighbouring cell's.
        final double roll = hash01(seed, cx * PLATE_LOBES + wrapped, cz, SALT_PLATE_LOBE);
        return PLATE_LOBE_MIN + roll * (PLATE_LOBE_MAX - PLATE_LOBE_MIN);
    }

    /**
     * Whether this column is frozen: always at a cover of 1 or more, never at 0 or less, else decided by the sea-ice noise.
     */
    public static boolean frozen(final long seed, final int blockX, final int blockZ, final float cover) {
        if (cover >= 1.0f) {
            return true;
        }
        if (cover <= 0.0f) {
            return false;
        }
        // Coverage can fall outside [0, 1], so the guards above make 0 and 1 exact rather than
        // nearly so.
        return iceCoverage(seed, blockX, blockZ) < cover;
    }

    /** 0 where no kelp grows. */
    public static int kelpHeight(final long seed, final int blockX, final int blockZ, final int maxHeight) {
        final int patchX = Math.floorDiv(blockX, KELP_PATCH_SIZE);
        final int patchZ = Math.floorDiv(blockZ, KELP_PATCH_SIZE);
        // The patch draw is shared by all 40×40 columns of a patch; the next draw is per column.
        if (hash01(seed, patchX, patchZ, SALT_KELP_PATCH) >= KELP_PATCH_CHANCE) {
            return 0;
        }
        if (hash01(seed, blockX, blockZ, SALT_KELP) >= KELP_DENSITY_IN_PATCH) {
            return 0;
        }
        // Softly under its ceiling, leaning short.
        final double fraction = hash01(seed, blockX, blockZ, SALT_KELP_HEIGHT);
        // Squaring leans heights short; a fraction of 0.5 gives a quarter of the ceiling, 5 of 20.
        // The floor of 1 keeps a growing column from reading as "no kelp", even with a ceiling of
        // 0 or less.
        return Math.max(1, (int) (fraction * fraction * maxHeight));
    }

    private static boolean tooSteep(final Ground ground, final int centreX, final int centreZ,
                                    final int base) {
        // Four surface lookups per land-tree candidate; they are made only after every cheaper
        // test has passed.
        final int west = ground.surfaceTopAt(centreX - STEEP_SPAN, centreZ);
        final int east = ground.surfaceTopAt(centreX + STEEP_SPAN, centreZ);
        final int north = ground.surfaceTopAt(centreX, centreZ - STEEP_SPAN);
        final int south = ground.surfaceTopAt(centreX, centreZ + STEEP_SPAN);
        final int lowest = Math.min(Math.min(west, east), Math.min(north, south));
        final int highest = Math.max(Math.max(west, east), Math.max(north, south));
        return Math.max(highest, base) - Math.min(lowest, base) > MAX_SLOPE_DROP;
    }

    /**
     * Sea-ice coverage: a coarse floe noise, bent at its edges by a finer fringe noise.
     */
    private static double iceCoverage(final long seed, final int blockX, final int blockZ) {
        final double floe = smoothNoise01(seed, blockX, blockZ, FLOE_SIZE, SALT_FROZEN);
        final double fringe = smoothNoise01(seed, blockX, blockZ, FLOE_FRINGE_SIZE, SALT_FROZEN_FRINGE);
        // The fringe adds at most ±0.225 to a [0, 1) floe value.
        return floe + (fringe - 0.5) * FLOE_FRINGE_STRENGTH;
    }

    /**
     * Value noise: corners of a size-block lattice, blended with smoothstep. Neighbouring lattice
     * squares share corners, so the field is continuous; the result is in [0, 1).
     */
    private static double smoothNoise01(final long seed, final int blockX, final int blockZ, final int size, final long salt) {
        final int cx = Math.floorDiv(blockX, size);
        final int cz = Math.floorDiv(blockZ, size);
        final double tx = smoothstep((blockX - (double) cx * size) / size);
        final double tz = smoothstep((blockZ - (double) cz * size) / size);
        final double c00 = hash01(seed, cx, cz, salt);
        final double c10 = hash01(seed, cx + 1, cz, salt);
        final double c01 = hash01(seed, cx, cz + 1, salt);
        final double c11 = hash01(seed, cx + 1, cz + 1, salt);
        final double near = c00 + (c10 - c00) * tx;
        final double far = c01 + (c11 - c01) * tx;
        return near + (far - near) * tz;
    }

    private static double smoothstep(final double t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * Integer coordinates are widened to long before multiplying. The top 53 bits give a double in
     * [0, 1) that never reaches 1.
     */
    private static double hash01(final long seed, final int gx, final int gz, final long salt) {
        long h = seed * 0x9E37_79B9_7F4A_7C15L + salt;
        h ^= gx * 0xC2B2_AE3D_27D4_EB4FL;
        h ^= gz * 0x1656_67B1_9E37_79F9L;
        h ^= h >>> 33;
        h *= 0xFF51_AFD7_ED55_8CCDL;
        h ^= h >>> 33;
        return (h >>> 11) * (1.0 / (1L << 53));
    }
}
