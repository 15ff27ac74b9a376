package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;

import mobius.seedrenderer.config.SeedGenConfig;

/**
 * Whether distant terrain is composed coarsely rather than at full detail.
 *
 * <p>Auto chooses the fast path only when Distant Horizons refines approached terrain.
 */
public final class FastDistantTerrain {
    /** The deepest detail level the fast path writes. */
    public static final byte LARGEST_DETAIL_LEVEL = 12;

    /** Fixed for the life of the process, so decided once. */
    private static volatile Boolean dhRefines;

    private FastDistantTerrain() {}

    /** Whether the fast, coarse path is in use. */
    public static boolean enabled() {
        // Only AUTO depends on DH; FAST and FULL are the player's fixed choice.
        return switch (SeedGenConfig.get().distantTerrain) {
            case FAST -> true;
            case FULL -> false;
            case AUTO -> dhRefinesApproachedTerrain();
        };
    }

    /**
     * Whether Distant Horizons refines distant terrain as the player approaches it.
     *
     * <p>Found by probing DH's internal classes; if they are absent this says no.
     */
    public static boolean dhRefinesApproachedTerrain() {
        // Read once into a local so the null check and the return see the same value; two threads
        // may both run detect(), which gives the same answer.
        Boolean known = dhRefines;
        if (known == null) {
            known = detect();
            dhRefines = known;
        }
        return known;
    }

    private static boolean detect() {
        ClassLoader loader = FastDistantTerrain.class.getClassLoader();
        // initialize is false, so the probe loads DH's classes without running their static
        // initialisers.
        try {
            // Both the data source method and the rough generator interface must be present.
            Class.forName(
                            "com.seibel.distanthorizons.core.file.fullDatafile.V2.FullDataSourceProviderV2",
                            false,
                            loader)
                    .getMethod(
                            "getPositionsToRetrieve", long.class, byte.class, EDhApiWorldGenerationStep.class);
            Class.forName(
                    "com.seibel.distanthorizons.core.wrapperInterfaces.worldGeneration.IRoughGenerator",
                    false,
                    loader);
            return true;
        } catch (ReflectiveOperationException | LinkageError absent) {
            return false;
        }
    }

    /** The generation step for a detail level: SURFACE for any non-zero level, LIGHT otherwise. */
    public static EDhApiWorldGenerationStep stepFor(byte detailLevel) {
        // Zero and any negative level give LIGHT.
        return detailLevel > 0 ? EDhApiWorldGenerationStep.SURFACE : EDhApiWorldGenerationStep.LIGHT;
    }

    /** What the config screen says this resolves to, worded for someone setting it. */
    public static String summary() {
        SeedGenConfig.DistantTerrain choice = SeedGenConfig.get().distantTerrain;
        if (choice != SeedGenConfig.DistantTerrain.AUTO) {
            // The 12 in these texts must stay in step with LARGEST_DETAIL_LEVEL.
            return (enabled() ? "fast, coarse sections up to detail level 12" : "full detail")
                    + " (set by the player)";
        }
        if (dhRefinesApproachedTerrain()) {
            return "fast, coarse sections up to detail level 12 (automatic: this Distant Horizons"
                    + " refines distant terrain as the player approaches)";
        }
        return "full detail (automatic: this Distant Horizons does not refine distant terrain"
                + " as the player approaches)";
    }
}
