// Stand-in noise for the stand-in worldgen: seeded fractal gradient noise (own code, not the game's noise).
package net.minecraft.world.level.levelgen.synth;

import java.util.SplittableRandom;

/**
 * Fractal gradient noise: octaves of lattice gradient noise, each at twice the frequency and half the
 * amplitude of the one before, seeded from the world seed and a name. Values stay roughly in [-1, 1].
 */
public final class GradientNoise {
    /** Gradient directions: the 12 cube-edge midpoints plus 4 repeats, so a 4-bit hash picks one. */
    private static final int[][] GRAD3 = {
        {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
        {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};
    /** Rescales the octave sum so its spread is close to that of a [-1, 1] uniform value. */
    private static final double GAIN = 1.9;

    private final int[][] perms;
    private final double[] offsets;
    private final double norm;

    public GradientNoise(long worldSeed, String name, int octaves) {
        SplittableRandom random = new SplittableRandom(worldSeed * 0x9E3779B97F4A7C15L ^ name.hashCode() * 0xC2B2AE3D27D4EB4FL);
        perms = new int[octaves][];
        offsets = new double[octaves * 3];
        double total = 0;
        for (int o = 0; o < octaves; o++) {
            int[] p = new int[512];
            for (int i = 0; i < 256; i++) {
                p[i] = i;
            }
            for (int i = 255; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = p[i];
                p[i] = p[j];
                p[j] = t;
            }
            System.arraycopy(p, 0, p, 256, 256);
            perms[o] = p;
            for (int k = 0; k < 3; k++) {
                offsets[o * 3 + k] = random.nextDouble() * 256.0;
            }
            total += 1.0 / (1 << o);
        }
        norm = GAIN / total;
    }

    /** Three-dimensional value. */
    public double getValue(double x, double y, double z) {
        double sum = 0;
        double frequency = 1;
        double amplitude = 1;
        for (int o = 0; o < perms.length; o++) {
            sum += amplitude * sample(perms[o], x * frequency + offsets[o * 3], y * frequency + offsets[o * 3 + 1],
                    z * frequency + offsets[o * 3 + 2]);
            frequency *= 2;
            amplitude *= 0.5;
        }
        return clampUnit(sum * norm);
    }

    /** Two-dimensional value, cheaper than the three-dimensional one. */
    public double getValue(double x, double z) {
        double sum = 0;
        double frequency = 1;
        double amplitude = 1;
        for (int o = 0; o < perms.length; o++) {
            sum += amplitude * sample2(perms[o], x * frequency + offsets[o * 3], z * frequency + offsets[o * 3 + 2]);
            frequency *= 2;
            amplitude *= 0.5;
        }
        return clampUnit(sum * norm);
    }

    private static double clampUnit(double v) {
        return v < -1 ? -1 : Math.min(v, 1);
    }

    private static double sample(int[] p, double x, double y, double z) {
        int xi = floor(x);
        int yi = floor(y);
        int zi = floor(z);
        double fx = x - xi;
        double fy = y - yi;
        double fz = z - zi;
        int X = xi & 255;
        int Y = yi & 255;
        int Z = zi & 255;
        double u = fade(fx);
        double v = fade(fy);
        double w = fade(fz);
        int a = p[X] + Y;
        int b = p[X + 1] + Y;
        int aa = p[a] + Z;
        int ab = p[a + 1] + Z;
        int ba = p[b] + Z;
        int bb = p[b + 1] + Z;
        double x0 = lerp(u, dot(p[aa], fx, fy, fz), dot(p[ba], fx - 1, fy, fz));
        double x1 = lerp(u, dot(p[ab], fx, fy - 1, fz), dot(p[bb], fx - 1, fy - 1, fz));
        double x2 = lerp(u, dot(p[aa + 1], fx, fy, fz - 1), dot(p[ba + 1], fx - 1, fy, fz - 1));
        double x3 = lerp(u, dot(p[ab + 1], fx, fy - 1, fz - 1), dot(p[bb + 1], fx - 1, fy - 1, fz - 1));
        return lerp(w, lerp(v, x0, x1), lerp(v, x2, x3));
    }

    private static double sample2(int[] p, double x, double z) {
        int xi = floor(x);
        int zi = floor(z);
        double fx = x - xi;
        double fz = z - zi;
        int X = xi & 255;
        int Z = zi & 255;
        double u = fade(fx);
        double w = fade(fz);
        int a = p[X] + Z;
        int b = p[X + 1] + Z;
        double z0 = lerp(u, dot2(p[a], fx, fz), dot2(p[b], fx - 1, fz));
        double z1 = lerp(u, dot2(p[a + 1], fx, fz - 1), dot2(p[b + 1], fx - 1, fz - 1));
        return lerp(w, z0, z1);
    }

    private static double dot(int hash, double x, double y, double z) {
        int[] g = GRAD3[hash & 15];
        return g[0] * x + g[1] * y + g[2] * z;
    }

    /** In two dimensions the gradient's X and Z are its first and last components, or its middle one. */
    private static double dot2(int hash, double x, double z) {
        int[] g = GRAD3[hash & 15];
        double gz = g[2] != 0 ? g[2] : g[1];
        return g[0] * x + gz * z;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
