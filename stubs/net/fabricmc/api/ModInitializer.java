// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint.
package net.fabricmc.api;

/** A mod's main entrypoint, run on both sides at start-up. */
@FunctionalInterface
public interface ModInitializer {

    void onInitialize();
}
