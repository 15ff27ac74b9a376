// Stand-in for Fabric Loader's FabricLoader: the config directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** The running loader; the host sets the config directory with system property {@code fabric.configDir} (default {@code ./config}). */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.configDir", "config")).toAbsolutePath();
    }
}
