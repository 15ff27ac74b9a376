package mobius.seedrenderer.platform;

/**
 * Holds the loader's {@link Platform}, installed by each loader's entry point before anything else
 * runs, and tells whether Distant Horizons is there to be fed.
 */
public final class Services {

    /** DH's API entry class; present exactly when DH is installed alongside this mod. */
    private static final String DH_API_CLASS = "com.seibel.distanthorizons.api.DhApi";

    private static volatile Platform platform;

    private Services() {
    }

    /** Installs the loader's platform; the last install wins. */
    public static void install(final Platform installed) {
        platform = installed;
    }

    /** @return the installed platform; fails loudly when no loader entry point installed one. */
    public static Platform platform() {
        final Platform installed = platform;
        if (installed == null) {
            throw new IllegalStateException("No platform installed; a loader entry point must call Services.install first");
        }
        return installed;
    }

    /**
     * Asks this mod's own class loader rather than the loader's mod list, because what matters is
     * whether DH's classes can actually be reached from here. The class is not initialised.
     */
    public static boolean distantHorizonsPresent() {
        try {
            Class.forName(DH_API_CLASS, false, Services.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
