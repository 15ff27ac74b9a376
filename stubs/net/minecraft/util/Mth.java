// Stand-in for Minecraft's Mth: the small maths helpers Seed Renderer and the stand-in worldgen call.
package net.minecraft.util;

/** Maths helpers. */
public final class Mth {
    private Mth() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** Maps {@code value} from {@code [fromMin, fromMax]} onto {@code [toMin, toMax]}, clamped to the ends. */
    public static double clampedMap(double value, double fromMin, double fromMax, double toMin, double toMax) {
        return lerp(clamp((value - fromMin) / (fromMax - fromMin), 0.0, 1.0), toMin, toMax);
    }
}
