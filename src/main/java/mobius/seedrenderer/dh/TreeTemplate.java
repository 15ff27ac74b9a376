package mobius.seedrenderer.dh;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tree decoded once from a structure-block {@code .nbt} file, stored rotation-baked so the hot path is a direct
 * lookup.
 *
 * <p>Four rotations are baked eagerly at load. A column is keyed by its rotated {@code (x, z)} and stored as a sorted
 * array of vertical spans, each one block state over one contiguous run.
 */
public final class TreeTemplate {

    /** One vertical run of a single block state, {@code [bottom, top)}. */
    public record Span(int bottom, int top, BlockState state) {}

    /**
     * A column's vertical structure.
     *
     * <p>{@code spans} are the column's block runs sorted from the bottom up, and {@code top} is one above its highest
     * block.
     */
    public record Column(Span[] spans, int top) {
        static final Column EMPTY = new Column(new Span[0], 0);

    }

    /**
     * How a template is pinned to its placement position. TRUNK pins the mean position of the lowest trunk blocks,
     * FOOTPRINT pins the bounding-box centre at the lowest level, and WATERLINE pins the bounding-box centre a third of
     * the way up the template's height.
     */
    public enum Anchor {
        TRUNK,
        FOOTPRINT,
        WATERLINE
    }

    /** Fraction of the template's height that sits below the WATERLINE anchor. */
    private static final double WATERLINE_FRACTION = 1.0 / 3.0;

    private final String name;
    /** Rotated columns, indexed [0..3] by quarter-turns. */
    private final Int2ObjectMap<Column>[] columnsByRotation;
    /** Largest horizontal offset of any kept cell from the anchor, across all rotations. */
    private final int maxRadius;
    /** One above the highest kept cell, measured from the anchor's base. */
    private final int height;

    private TreeTemplate(String name, Int2ObjectMap<Column>[] columnsByRotation, int maxRadius, int height) {
        this.name = name;
        this.columnsByRotation = columnsByRotation;
        this.maxRadius = maxRadius;
        this.height = height;
    }

    public String name() {
        return name;
    }

    public int maxRadius() {
        return maxRadius;
    }

    /**
     * Vertical extent above the anchor's base.
     *
     * @return the height in blocks
     */
    public int height() {
        return height;
    }

    /**
     * The column at a rotation (0..3 quarter-turns) and relative {@code (x, z)}, or null if none there.
     *
     * @param rotation   quarter-turns, modulo 4
     * @param relativeX  cell x relative to the base
     * @param relativeZ  cell z relative to the base
     * @return the column, or null
     */
    public Column columnAt(int rotation, int relativeX, int relativeZ) {
        // pack keeps only 16 bits per axis, so an x outside the short range would alias a stored
        // column; such lookups return null instead.
        if (relativeX < Short.MIN_VALUE || relativeX > Short.MAX_VALUE) {
            return null;
        }
        // The mask wraps any rotation into 0..3: 5 & 3 = 1 and -1 & 3 = 3.
        return columnsByRotation[rotation & 3].get(pack(relativeX, relativeZ));
    }

    /**
     * x goes in the high half and z in the low half as two's complement, so x = -1, z = 2 packs to
     * 0xFFFF0002. Keys are distinct for coordinates in [-32768, 32767].
     */
    private static int pack(int x, int z) {
        return ((x & 0xFFFF) << 16) | (z & 0xFFFF);
    }

    /**
     * Decodes a compressed structure {@code .nbt} stream into a baked template, anchored at the trunk.
     *
     * @param name   the template's name, used in diagnostics
     * @param stream the compressed {@code .nbt} stream
     * @return the baked template
     * @throws Exception if the stream is not a valid structure file
     */
    public static TreeTemplate load(String name, InputStream stream) throws Exception {
        return load(name, stream, Anchor.TRUNK);
    }

    /** Snow or powder snow, treated as weather rather than part of the tree. */
    private static boolean isWeather(BlockState state) {
        // Only the path is compared, so a block of any namespace named snow or powder_snow counts
        // as weather.
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return id.equals("snow") || id.equals("powder_snow");
    }

    /**
     * Decodes a compressed structure stream into a baked template, pinned by the given anchor.
     *
     * @param name    the template's name, used in diagnostics
     * @param stream  the compressed {@code .nbt} stream
     * @param anchor  how the template is pinned
     * @return the baked template
     * @throws Exception if the stream is not a valid structure file
     */
    public static TreeTemplate load(String name, InputStream stream, Anchor anchor) throws Exception {
        CompoundTag root = NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
        BlockState[] palette = readPalette(root.getListOrEmpty("palette"));

        ListTag entries = root.getListOrEmpty("blocks");
        int count = entries.size();
        // Parallel arrays: cell position plus palette index.
        int[] xs = new int[count];
        int[] ys = new int[count];
        int[] zs = new int[count];
        int[] states = new int[count];
        int kept = 0;

        for (int i = 0; i < count; i++) {
            CompoundTag entry = entries.getCompoundOrEmpty(i);
            ListTag pos = entry.getListOrEmpty("pos");
            // An entry without a state reads as palette index 0. Indices past the palette and air
            // cells are dropped, so air never becomes a span.
            int state = entry.getIntOr("state", 0);
            if (state >= palette.length || palette[state].isAir()) {
                continue;
            }
            // Snow is weather, not the tree; it is only dropped for trunk-anchored templates.
            if (anchor == Anchor.TRUNK && isWeather(palette[state])) {
                continue;
            }
            // A missing pos component reads as 0.
            xs[kept] = pos.getIntOr(0, 0);
            ys[kept] = pos.getIntOr(1, 0);
            zs[kept] = pos.getIntOr(2, 0);
            states[kept] = state;
            kept++;
        }

        int[] pin = switch (anchor) {
            case TRUNK -> findTrunk(palette, xs, ys, zs, states, kept);
            case FOOTPRINT -> findFootprint(xs, ys, zs, kept);
            case WATERLINE -> findWaterline(xs, ys, zs, kept);
        };
        // Only the first kept entries of the parallel arrays are valid; bake reads no further.
        return bake(name, palette, xs, ys, zs, states, kept, pin[0], pin[1], pin[2]);
    }

    private static BlockState[] readPalette(ListTag palette) {
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = BlockStates.parse(palette.getCompoundOrEmpty(i));
        }
        return states;
    }

    /**
     * The trunk anchor as {@code (x, z, bottomY)}: the mean position of the trunk blocks at the lowest trunk level.
     * Without trunk blocks it falls back to the mean position of the lowest cells.
     */
    private static int[] findTrunk(BlockState[] palette, int[] xs, int[] ys, int[] zs, int[] states, int count) {
        int bottom = Integer.MAX_VALUE;
        long sumX = 0L;
        long sumZ = 0L;
        int tied = 0;

        for (int i = 0; i < count; i++) {
            if (!BlockStates.isTrunk(palette[states[i]])) {
                continue;
            }
            // A lower trunk block restarts the sums, so only the lowest trunk level is averaged.
            if (ys[i] < bottom) {
                bottom = ys[i];
                sumX = xs[i];
                sumZ = zs[i];
                tied = 1;
            } else if (ys[i] == bottom) {
                sumX += xs[i];
                sumZ += zs[i];
                tied++;
            }
        }

        if (tied > 0) {
            // The mean is rounded: a 2x2 trunk at x = 4 and 5 averages 4.5 and pins at x = 5.
            return new int[] { Math.round((float) sumX / tied), Math.round((float) sumZ / tied), bottom };
        }
        // No trunk blocks: average the cells on the lowest level instead.
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            lowest = Math.min(lowest, ys[i]);
        }
        long sx = 0L;
        long sz = 0L;
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (ys[i] == lowest) {
                sx += xs[i];
                sz += zs[i];
                n++;
            }
        }
        // With no kept cells n stays 0, so this avoids a division by zero; the pin is then (0, 0,
        // Integer.MAX_VALUE).
        n = Math.max(1, n);

        // Integer division truncates toward zero, so x values -1 and -2 (sum -3 over 2 cells) give
        // -1.
        return new int[] { (int) (sx / n), (int) (sz / n), lowest };
    }

    /** Footprint anchor as {@code (x, z, bottomY)}: the XZ bounding-box centre at the lowest level. */
    private static int[] findFootprint(int[] xs, int[] ys, int[] zs, int count) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int lowest = Integer.MAX_VALUE;

        for (int i = 0; i < count; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxZ = Math.max(maxZ, zs[i]);
            lowest = Math.min(lowest, ys[i]);
        }

        // Truncating midpoint: x spanning 2..7 pins at 4. With no cells, MAX_VALUE + MIN_VALUE is
        // -1, which halves to 0.
        return new int[] { (minX + maxX) / 2, (minZ + maxZ) / 2, lowest };
    }

    /** Waterline anchor: the XZ bounding-box centre, a third of the way up the template's height. */
    private static int[] findWaterline(int[] xs, int[] ys, int[] zs, int count) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;

        for (int i = 0; i < count; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxZ = Math.max(maxZ, zs[i]);
            lowest = Math.min(lowest, ys[i]);
            highest = Math.max(highest, ys[i]);
        }

        // For cells spanning y 0..9, round(9 / 3) = 3, so the pin sits at y 3.
        int waterline = lowest + (int) Math.round((highest - lowest) * WATERLINE_FRACTION);
        return new int[] { (minX + maxX) / 2, (minZ + maxZ) / 2, waterline };
    }

    private static TreeTemplate bake(String name, BlockState[] palette, int[] xs, int[] ys, int[] zs, int[] states,
            int count, int pinX, int pinZ, int pinBottom) {
        @SuppressWarnings("unchecked")
        Int2ObjectMap<Column>[] byRotation = new Int2ObjectMap[4];
        int maxRadius = 0;
        int height = 0;

        // Every rotation is rebuilt from the unrotated cells about the same pin. Quarter turns
        // preserve both the radius and the height, so the shared maxima are the same for each
        // turn.
        for (int rotation = 0; rotation < 4; rotation++) {
            Int2ObjectMap<List<int[]>> staging = new Int2ObjectOpenHashMap<>();

            for (int i = 0; i < count; i++) {
                int dx = xs[i] - pinX;
                int dz = zs[i] - pinZ;
                int rotatedX = rotateX(dx, dz, rotation);
                int rotatedZ = rotateZ(dx, dz, rotation);
                int rotatedY = ys[i] - pinBottom;
                // Cells below the pin are discarded. For a WATERLINE anchor this trims everything
                // under the waterline, and height counts only what remains.
                if (rotatedY < 0) {
                    continue;
                }
                // Cells landing on the same rotated (x, z) are gathered into one column.
                staging.computeIfAbsent(pack(rotatedX, rotatedZ), key -> new ArrayList<>())
                        .add(new int[] { rotatedY, states[i] });
                // The radius is the larger of |x| and |z|, a square rather than a circular extent.
                maxRadius = Math.max(maxRadius, Math.max(Math.abs(rotatedX), Math.abs(rotatedZ)));
                height = Math.max(height, rotatedY + 1);
            }

            Int2ObjectMap<Column> columns = new Int2ObjectOpenHashMap<>(staging.size());
            // Every staged list holds at least one cell, which toColumn requires.
            staging.forEach((key, stack) -> columns.put(key, toColumn(stack, palette)));
            byRotation[rotation] = columns;
        }

        return new TreeTemplate(name, byRotation, maxRadius, height);
    }

    /**
     * Collapses one column's cells into vertical spans by sorting them by {@code y} and grouping contiguous
     * same-state runs. The column top is one above its highest cell.
     */
    private static Column toColumn(List<int[]> stack, BlockState[] palette) {
        // Sorting by y puts the cells bottom-up so runs can be merged in one pass.
        stack.sort((a, b) -> Integer.compare(a[0], b[0]));
        List<Span> spans = new ArrayList<>();
        int start = stack.get(0)[0];
        int state = stack.get(0)[1];
        int end = start;

        for (int i = 1; i < stack.size(); i++) {
            int y = stack.get(i)[0];
            int nextState = stack.get(i)[1];
            // A gap or a change of state closes the current span. Log at y 0, 1, 2 plus leaves at
            // 4 gives [0,3) log and [4,5) leaves, with top 5.
            boolean contiguous = y == end + 1;
            if (contiguous && nextState == state) {
                end = y;
                continue;
            }
            spans.add(new Span(start, end + 1, palette[state]));
            start = y;
            state = nextState;
            end = y;
        }
        spans.add(new Span(start, end + 1, palette[state]));

        // After the sort, end holds the highest y in the column.
        return new Column(spans.toArray(new Span[0]), end + 1);
    }

    /**
     * One quarter-turn maps (x, z) to (-z, x), so (2, 1) becomes (-1, 2). rotateZ must use the
     * same turn numbering.
     */
    private static int rotateX(int x, int z, int turns) {
        return switch (turns & 3) {
            case 1 -> -z;
            case 2 -> -x;
            case 3 -> z;
            default -> x;
        };
    }

    private static int rotateZ(int x, int z, int turns) {
        return switch (turns & 3) {
            case 1 -> x;
            case 2 -> -z;
            case 3 -> -x;
            default -> z;
        };
    }

    /** Parses palette entries into block states, degrading to air if the block id is malformed, and classifies them. */
    static final class BlockStates {
        private BlockStates() {}

        static BlockState parse(CompoundTag entry) {
            // Only the block name is read, so every palette entry becomes its block's default
            // state. A missing Name yields air.
            String name = entry.getStringOr("Name", "minecraft:air");
            try {
                Identifier id = Identifier.parse(name);
                Block block = BuiltInRegistries.BLOCK.getValue(id);
                // A null lookup is treated as air.
                return block == null ? Blocks.AIR.defaultBlockState() : block.defaultBlockState();
            } catch (RuntimeException malformed) {
                SeedRenderer.LOGGER.warn("Seed Renderer could not read block {} from a tree template", name);
                return Blocks.AIR.defaultBlockState();
            }
        }

        static boolean isTrunk(BlockState state) {
            // The match is on path suffix with the namespace ignored. Both mangrove root blocks
            // also count as trunk.
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            return id.endsWith("_log") || id.endsWith("_stem") || id.endsWith("_wood") || id.endsWith("_hyphae")
                    || id.equals("mangrove_roots") || id.equals("muddy_mangrove_roots");
        }

    }

}
