/*
 * Answers the Platform questions under Fabric: the config directory comes from Fabric's loader,
 * and the platform name is the fixed string "Fabric".
 */
package mobius.seedrenderer.fabric;

import java.nio.file.Path;

import mobius.seedrenderer.platform.Platform;

import net.fabricmc.loader.api.FabricLoader;

/** Fabric implementation of {@link Platform}. */
public final class FabricPlatform implements Platform {

    @Override
    public Path configDir() {
        // Asks the Fabric loader on every call; the path is not cached here.
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public String name() {
        return "Fabric";
    }
}
