// Stand-in for Forge's FMLPaths: the game's standard directories.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Standard directories; the config directory comes from system property {@code forge.configDir}, default {@code ./config}. */
public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return Path.of(System.getProperty("forge.configDir", "config")).toAbsolutePath();
    }
}
