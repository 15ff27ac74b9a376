package mobius.seedrenderer.gpu;

/**
 * DH's render data point, one {@code long} per datapoint, as the culler reads it.
 *
 * <p>The layout is DH's {@code RenderDataPointUtil}: sky light in bits 0..3, block light
 * 4..7, depth (min Y) 8..19, height (max Y) 20..31, then blue, green and red bytes from
 * bit 32, the alpha nibble at 56 and the Iris material id at 60. Both Y values are
 * relative to the level's min Y.
 *
 * <p>The GPU sees each long as two uints (low word first), so every field the culler
 * needs for lighting and extent lives in the low word. The shader's accessors are
 * generated from the same shifts and masks as the Java ones, so the two cannot drift.
 */
public final class DhDataFormat {

    private static final int SKY_SHIFT = 0;
    private static final int BLOCK_SHIFT = 4;
    private static final int LIGHT_MASK = 0xF;
    private static final int DEPTH_SHIFT = 8;
    private static final int HEIGHT_SHIFT = 20;
    private static final int Y_MASK = 0xFFF;
    private static final int COLOR_SHIFT = 32;
    private static final int ALPHA_SHIFT = 56;
    private static final int MATERIAL_SHIFT = 60;

    private DhDataFormat() {
    }

    /** Packs a datapoint the way DH's {@code createDataPoint} does; {@code argb} is a colour int. */
    public static long create(int height, int depth, int argb, int sky, int block, int material) {
        // Alpha keeps only its top nibble; the other colour bytes go in whole.
        long colour = (argb & 0xFFFFFFL) | ((long) ((argb >>> 28) & LIGHT_MASK) << 24);
        return (sky & LIGHT_MASK)
                | (block & LIGHT_MASK) << BLOCK_SHIFT
                | (depth & Y_MASK) << DEPTH_SHIFT
                | (long) (height & Y_MASK) << HEIGHT_SHIFT
                | colour << COLOR_SHIFT
                | (long) (material & LIGHT_MASK) << MATERIAL_SHIFT;
    }

    /** The word the shader's {@code dpLow} returns. */
    public static int low(long dp) {
        return (int) dp;
    }

    /** The word the shader's {@code dpHigh} returns; the culler emits it as the quad colour. */
    public static int high(long dp) {
        return (int) (dp >>> 32);
    }

    /** Sky light, 0..15. */
    public static int sky(long dp) {
        return (int) (dp >>> SKY_SHIFT) & LIGHT_MASK;
    }

    /** Block light, 0..15. */
    public static int block(long dp) {
        return (int) (dp >>> BLOCK_SHIFT) & LIGHT_MASK;
    }

    /** Min Y. */
    public static int depth(long dp) {
        return (int) (dp >>> DEPTH_SHIFT) & Y_MASK;
    }

    /** Max Y. */
    public static int height(long dp) {
        return (int) (dp >>> HEIGHT_SHIFT) & Y_MASK;
    }

    /** The stored alpha nibble; 15 means opaque. */
    public static int alphaNibble(long dp) {
        return (int) (dp >>> ALPHA_SHIFT) & LIGHT_MASK;
    }

    /** The Iris block material id; 14 is air, which holds light but is never drawn. */
    public static int material(long dp) {
        return (int) (dp >>> MATERIAL_SHIFT) & LIGHT_MASK;
    }

    /** DH's {@code hasZeroHeight}: depth and height both zero, whatever the lights say. */
    public static boolean zeroHeight(long dp) {
        return (low(dp) >>> DEPTH_SHIFT) == 0;
    }

    /**
     * GLSL accessors over the shader's {@code data} buffer (two uints per datapoint). Field
     * accessors take the low word, since that is where every one of them lives.
     */
    public static String glslPreamble() {
        return "uint dpLow(uint i)  { return data[i * 2u]; }\n"
                + "uint dpHigh(uint i) { return data[i * 2u + 1u]; }\n"
                + field("dpSky", SKY_SHIFT, LIGHT_MASK)
                + field("dpBlock", BLOCK_SHIFT, LIGHT_MASK)
                + field("dpDepth", DEPTH_SHIFT, Y_MASK)
                + field("dpHeight", HEIGHT_SHIFT, Y_MASK);
    }

    private static String field(String name, int shift, int mask) {
        return "int " + name + "(uint lo) { return int((lo >> " + shift + "u) & " + mask + "u); }\n";
    }
}
