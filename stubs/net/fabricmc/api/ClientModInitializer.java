// Stand-in for Fabric Loader's ClientModInitializer: the "client" entrypoint.
package net.fabricmc.api;

/** A mod's client entrypoint, run after the main ones on the physical client only. */
@FunctionalInterface
public interface ClientModInitializer {

    void onInitializeClient();
}
