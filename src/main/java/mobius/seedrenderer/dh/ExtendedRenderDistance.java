package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiWorldUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.config.SeedGenConfig;

/**
 * Overrides Distant Horizons' render distance while a SeedGen world is hosted.
 *
 * <p>The override is set through DH's API when a SeedGen world loads and cleared again when the
 * world unloads, so DH's own setting is only shadowed while it applies.
 */
public final class ExtendedRenderDistance extends DhApiWorldUnloadEvent {
    /**
     * Set only after DH accepted our value; clear() does nothing unless it is set, so a setting we
     * never touched is never cleared.
     */
    private static boolean applied;
    private static boolean hostingSeedGenWorld;

    /** Registers for DH's world unload event. */
    public static void register() {
        DhApiEventRegister.on(DhApiWorldUnloadEvent.class, new ExtendedRenderDistance());
    }

    /** The player's hosted level is new, or no longer is one of ours. */
    public static synchronized void onHostedLevelLoad(boolean seedGenActive) {
        hostingSeedGenWorld = seedGenActive;
        follow();
    }

    /** The setting changed, so follow it rather than clobbering it. */
    public static synchronized void onSettingChanged() {
        if (hostingSeedGenWorld) {
            follow();
        }
    }

    private static void follow() {
        // Zero or less means extended distance is off, which clears any override.
        int chunks = hostingSeedGenWorld ? SeedGenConfig.get().extendedDistance() : 0;
        if (chunks > 0) {
            apply(chunks);
        } else {
            clear();
        }
    }

    private static void apply(int chunks) {
        IDhApiConfigValue<Integer> setting = setting();
        // DH's configs may not exist yet; applied stays false, so a later call tries again.
        if (setting == null) {
            return;
        }
        Integer current = setting.getApiValue();
        // The null check guards the unboxing in current == chunks; an equal value already applied
        // is not set or logged again.
        if (applied && current != null && current == chunks) {
            return;
        }
        // A refused set leaves applied false, so unload will not clear a value we never set.
        if (setting.setValue(chunks)) {
            applied = true;
            SeedRenderer.LOGGER.info(
                    "Seed Renderer: Distant Horizons render distance set to {} chunks (experimental; its own setting is {})",
                    chunks,
                    setting.getTrueValue());
        } else {
            SeedRenderer.LOGGER.warn(
                    "Seed Renderer: this Distant Horizons does not let its render distance be set through its API, so extended distance stays off");
        }
    }

    private static void clear() {
        if (!applied) {
            return;
        }
        IDhApiConfigValue<Integer> setting = setting();
        if (setting != null) {
            setting.clearValue();
        }
        // Reset even when the setting could not be reached, so the next apply sets it afresh.
        applied = false;
        SeedRenderer.LOGGER.info("Seed Renderer: Distant Horizons render distance is back to its own setting");
    }

    private static IDhApiConfigValue<Integer> setting() {
        return DhApi.Delayed.configs == null
                ? null
                : DhApi.Delayed.configs.graphics().chunkRenderDistance();
    }

    @Override
    public void onWorldUnload(DhApiEventParam<EventParam> event) {
        // Takes the class lock, the same one the static synchronized methods hold, so the flags
        // change together.
        synchronized (ExtendedRenderDistance.class) {
            hostingSeedGenWorld = false;
            clear();
        }
    }
}
