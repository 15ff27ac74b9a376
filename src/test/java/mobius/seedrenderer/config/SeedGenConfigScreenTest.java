/*
 * Drives the settings screens through a client. The SeedGen... button that appears on DH's config
 * screen opens SeedGenConfigScreen. Its controls write straight into the shared SeedGenConfig, and
 * Done saves the file and returns to DH's screen. The client is built once in startClient, after
 * the config directory is set and client initialisation has run. Each test puts back any config
 * field it changed in a finally, so the shared instance stays as it was found.
 */
package mobius.seedrenderer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.common.wrappers.gui.ConfigScreen;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.fabric.SeedGenFabricClient;
import mobius.seedrenderer.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The button on DH's screen, the settings screen's edits, its slider and its labels. */
class SeedGenConfigScreenTest {

    @TempDir
    static Path dir;
    private static Minecraft client;

    @BeforeAll
    static void startClient() {
        System.setProperty("fabric.configDir", dir.toString());
        Services.install(new FabricPlatform());
        new SeedGenFabricClient().onInitializeClient();
        client = new Minecraft(480, 480);
    }

    /**
     * Takes the first renderable whose label starts with the text, so "Trees: " matches whatever
     * value follows it. Throws NoSuchElementException when nothing matches.
     */
    private static AbstractWidget widget(final Screen screen, final String label) {
        return screen.renderables().stream()
                     .filter(widget -> widget.getMessage().getString().startsWith(label))
                     .findFirst().orElseThrow();
    }

    private static long buttons(final Screen screen) {
        // Counts by exact label, so a duplicate button added by a rebuild would show up as 2.
        return screen.renderables().stream().filter(w -> w.getMessage().getString().equals("SeedGen...")).count();
    }

    @Test
    void editsPersistOnCloseThroughTheButtonOnDhScreen() throws Exception {
        final ConfigScreen dh = new ConfigScreen(null);
        client.setScreen(dh);
        // Resizing makes the screen lay out its widgets again. The count of 1 afterwards shows the
        // button is not added twice.
        client.resizeDisplay(640, 360);
        assertEquals(1, buttons(dh));
        ((Button) widget(dh, "SeedGen...")).onPress();
        final Screen screen = assertInstanceOf(SeedGenConfigScreen.class, client.screen);

        final SeedGenConfig config = SeedGenConfig.get();
        final boolean trees = config.trees;
        try {
            ((CycleButton<?>) widget(screen, "Trees: ")).onPress();
            // A press of the cycle button changes the config object at once, before Done is
            // pressed.
            assertEquals(!trees, config.trees);
            ((Button) widget(screen, "Done")).onPress();
            // The file path is a private static field, read by reflection so the test reads the
            // same file the config saves to.
            final Field file = SeedGenConfig.class.getDeclaredField("FILE");
            file.setAccessible(true);
            // Done has saved the flipped value and returned to the parent screen, which still
            // holds exactly one button.
            assertTrue(Files.readString((Path) file.get(null)).contains("\"trees\": " + !trees));
            assertSame(dh, client.screen);
            assertEquals(1, buttons(dh));
        } finally {
            config.trees = trees;
        }
    }

    @Test
    void sliderSnapsToStopsAndKeepsAStoredValueUntilMoved() {
        final SeedGenConfig config = SeedGenConfig.get();
        final int saved = config.extendedDistanceChunks;
        // 5000 is not a slider stop. The label shows the stop the slider sits at (6144), while the
        // stored value stays 5000 until the slider moves.
        config.extendedDistanceChunks = 5000;
        try {
            client.setScreen(new SeedGenConfigScreen(null));
            final AbstractSliderButton slider = (AbstractSliderButton) widget(client.screen, "Extended distance: ");
            assertEquals("Extended distance: 6144 chunks", slider.getMessage().getString());
            assertEquals(5000, config.extendedDistanceChunks);
            // Snapping as asserted below: 0.04 gives 0 (Off), 0.05 gives 6144, 0.74 gives 49152
            // and 0.96 gives 131072. Each move writes the snapped value into the config.
            slider.setValue(0.04);
            assertEquals(0, config.extendedDistanceChunks);
            assertEquals("Extended distance: Off", slider.getMessage().getString());
            slider.setValue(0.05);
            assertEquals(6144, config.extendedDistanceChunks);
            slider.setValue(0.74);
            assertEquals(49152, config.extendedDistanceChunks);
            slider.setValue(0.96);
            assertEquals(131072, config.extendedDistanceChunks);
        } finally {
            config.extendedDistanceChunks = saved;
        }
    }

    @Test
    void autoLabelSaysWhatAutoResolvesTo() {
        final SeedGenConfig config = SeedGenConfig.get();
        final SeedGenConfig.DistantTerrain saved = config.distantTerrain;
        config.distantTerrain = SeedGenConfig.DistantTerrain.AUTO;
        try {
            client.setScreen(new SeedGenConfigScreen(null));
            final CycleButton<?> button = (CycleButton<?>) widget(client.screen, "Distant terrain: ");
            // The DH stand-in has no rough generator, so Auto gives full detail.
            assertEquals("Distant terrain: Auto (full detail)", button.getMessage().getString());
            // One press cycles Auto to Fast, and the label loses the note saying what Auto
            // resolves to.
            button.onPress();
            assertEquals(SeedGenConfig.DistantTerrain.FAST, config.distantTerrain);
            assertEquals("Distant terrain: Fast", button.getMessage().getString());
        } finally {
            config.distantTerrain = saved;
        }
    }
}
