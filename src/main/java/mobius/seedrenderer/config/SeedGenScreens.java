package mobius.seedrenderer.config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The way into {@link SeedGenConfigScreen}: a button both loaders add to Distant Horizons' own
 * config screen.
 */
public final class SeedGenScreens {
    /**
     * Named rather than referenced, so telling screens apart loads no Distant Horizons class and
     * works when it is absent.
     */
    private static final String DH_CONFIG_SCREEN = "com.seibel.distanthorizons.common.wrappers.gui.ConfigScreen";

    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 20;
    /** Keeps the button clear of the window's top right corner. */
    private static final int EDGE_MARGIN = 6;

    private SeedGenScreens() {
    }

    /** @return whether the screen is one of Distant Horizons' config screens. */
    public static boolean isDistantHorizonsConfig(final Screen screen) {
        // Walks up the hierarchy, so DH's screens built on its config screen count as well.
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals(DH_CONFIG_SCREEN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param width the screen's width, to place the button in its top right corner.
     * @return a button opening the SeedGen settings, which return to {@code screen} when closed.
     */
    public static Button createButton(final Minecraft client, final Screen screen, final int width) {
        return Button.builder(Component.literal("SeedGen..."),
                              button -> client.setScreen(new SeedGenConfigScreen(screen)))
                     .bounds(width - BUTTON_WIDTH - EDGE_MARGIN, EDGE_MARGIN, BUTTON_WIDTH, BUTTON_HEIGHT)
                     .build();
    }
}
