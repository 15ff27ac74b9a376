/*
 * Gives the shared code Forge's answers for the platform details: the loader's config directory
 * and a fixed display name.
 */
package mobius.seedrenderer.forge;

import java.nio.file.Path;

import mobius.seedrenderer.platform.Platform;

import net.minecraftforge.fml.loading.FMLPaths;

/** Forge implementation of {@link Platform}. */
public final class ForgePlatform implements Platform {
    @Override
    public Path configDir() {
        // Looked up again on each call rather than stored in a field.
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public String name() {
        return "Forge";
    }
}
