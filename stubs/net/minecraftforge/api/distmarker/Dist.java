// Stand-in for Forge's Dist: which physical side is running.
package net.minecraftforge.api.distmarker;

/** The physical side. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
