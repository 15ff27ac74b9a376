// Stand-in for Forge's FMLEnvironment: the physical side this launch runs.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Launch facts. */
public final class FMLEnvironment {

    /**
     * The physical side, from system property {@code forge.dist} ({@code CLIENT} or
     * {@code DEDICATED_SERVER}, the default); a host may also set it before constructing mods.
     */
    public static Dist dist = Dist.valueOf(System.getProperty("forge.dist", Dist.DEDICATED_SERVER.name()));

    private FMLEnvironment() {
    }
}
