/*
 * Builds a column of widgets bound to the shared SeedGenConfig object, so each callback edits the
 * settings other code reads, even before anything is saved. init lays out the rows top to bottom
 * and records where they end in rowsBottom; extractRenderState reads that value to decide whether
 * the footer note fits. onClose saves the file, applies the extended distance when Distant
 * Horizons is loaded, and returns to the screen that opened this one. The nested slider converts
 * between a 0 to 1 slider position and the step table of extended distances.
 */
package mobius.seedrenderer.config;

import mobius.seedrenderer.dh.ExtendedRenderDistance;
import mobius.seedrenderer.dh.FastDistantTerrain;
import mobius.seedrenderer.platform.Services;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The settings screen.
 *
 * <p>Every toggle writes straight to {@link SeedGenConfig} and persists on close. Changes do not
 * alter terrain that already exists, which the note on the screen says.
 */
public final class SeedGenConfigScreen extends Screen {
    private static final Component TITLE = Component.literal("Distant Horizons SeedGen");

    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_SPACING = 24;
    /** Clear of the Done button sitting on the bottom row. */
    private static final int NOTE_OFFSET = 44;
    private static final int TITLE_COLOUR = 0xFFFFFFFF;
    private static final int NOTE_COLOUR = 0xFFA0A0A0;

    private static final Component APPLIES_TO_NEW_TERRAIN =
        Component.literal("Changes apply to newly generated terrain only");

    private final Screen parent;
    /**
     * The same object SeedGenConfig.get() hands everyone else, so widget edits are visible at once
     * and only persistence waits for onClose.
     */
    private final SeedGenConfig config = SeedGenConfig.get();
    /** Where the rows end, so the note knows whether it would run into one on a small window. */
    private int rowsBottom;

    public SeedGenConfigScreen(final Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init() {
        final int x = this.width / 2 - BUTTON_WIDTH / 2;
        // For a 480-pixel-high window the rows start at 240 - 96 = 144; for a 200-pixel one, 100 -
        // 96 = 4 is raised to 36.
        int row = Math.max(36, this.height / 2 - ROW_SPACING * 4);

        //Rows start around the vertical centre, but never above the title
        addRenderableWidget(withTooltip(
            CycleButton.onOffBuilder(this.config.enabled).create(
                x, row, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("SeedGen"),
                (button, value) -> this.config.enabled = value),
            """
                The master switch.

                Off hands distant terrain back to Distant Horizons entirely — slower, but it generates real chunks and is always correct.

                Takes effect when you next enter a world."""));
        // A 30-pixel step, 6 more than every later row, leaves a wider gap below the master
        // switch.
        row += 30;

        addRenderableWidget(withTooltip(
            CycleButton.builder(SeedGenConfigScreen::distantTerrainLabel, this.config.distantTerrain)
                       .withValues(SeedGenConfig.DistantTerrain.values())
                       .create(x, row, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Distant terrain"),
                                (button, value) -> this.config.distantTerrain = value),
            """
                How much detail far-away terrain is built with.

                Fast: distant terrain is built in rough pieces that get bigger the further out they are, and rebuilt in finer detail as you get close, down to every block.
                Full detail: every block, everywhere.
                Auto: Fast if your Distant Horizons rebuilds terrain as you approach, which newer versions do. Otherwise Full detail, since rough terrain would stay rough.

                Takes effect when you next enter a world."""));
        row += ROW_SPACING;

        addRenderableWidget(withTooltip(
            new ExtendedDistanceSlider(x, row, this.config),
            """
                Experimental. Lets Distant Horizons draw terrain further than its own limit of 4096 chunks, up to 131072.

                Every doubling of the distance is four times the area, so filling it takes much longer and uses more memory and disk space; at the far end, hours. While on, it replaces Distant Horizons' render distance setting.

                Singleplayer only: servers stop at 4096.

                Takes effect when you close this menu."""));
        row += ROW_SPACING;

        addRenderableWidget(withTooltip(
            CycleButton.onOffBuilder(this.config.structures).create(
                x, row, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Structures"),
                (button, value) -> this.config.structures = value),
            """
                Villages, pillager outposts and temples, placed where they really are.

                The most expensive extra — every candidate site costs a surface search and a biome lookup. Turn off for more speed."""));
        row += ROW_SPACING;

        addRenderableWidget(withTooltip(
            CycleButton.onOffBuilder(this.config.trees).create(
                x, row, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Trees"),
                (button, value) -> this.config.trees = value),
            """
                Captured tree shapes, rotated and weighted by how often each variant really occurs.

                Off leaves bare terrain, which is roughly what Distant Horizons' own fast generation looks like."""));
        row += ROW_SPACING;

        addRenderableWidget(withTooltip(
            CycleButton.onOffBuilder(this.config.waterFeatures).create(
                x, row, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Water features"),
                (button, value) -> this.config.waterFeatures = value),
            """
                Kelp growing from the seabed, sea ice, and the ice sheets around icebergs."""));
        row += ROW_SPACING;

        addRenderableWidget(withTooltip(
            CycleButton.builder(SeedGenConfigScreen::throughputLabel, this.config.throughput)
                       .withValues(SeedGenConfig.Throughput.values())
                       .create(x, row, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Throughput"),
                                (button, value) -> this.config.throughput = value),
            """
                How hard to push Distant Horizons' internal limits.

                Higher keeps more terrain in flight at once, which costs memory rather than stability. Conservative is close to DH's own behaviour.

                Takes effect after restarting Minecraft."""));
        // The last step adds only the button height, so rowsBottom is the bottom edge of the final
        // row; on a 480-pixel window that is 144 + 30 + 5 * 24 + 20 = 314.
        row += BUTTON_HEIGHT;
        this.rowsBottom = row;

        // Anchored 28 pixels above the bottom edge rather than to the rows, so its position
        // depends only on the window height.
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                                  .bounds(this.width / 2 - BUTTON_WIDTH / 2, this.height - 28,
                                           BUTTON_WIDTH, BUTTON_HEIGHT)
                                  .build());
    }

    /* Labels */

    private static Component distantTerrainLabel(final SeedGenConfig.DistantTerrain distantTerrain) {
        return Component.literal(switch (distantTerrain) {
            case FULL -> "Full detail";
            case FAST -> "Fast";
            // Evaluated whenever the label is produced, so the text reflects Distant Horizons'
            // state at that moment.
            case AUTO -> autoResolvesToFast() ? "Auto (fast)" : "Auto (full detail)";
        });
    }

    /**
     * The label shows what Auto would pick, because "Auto" alone tells the player nothing about
     * what they will get.
     *
     * @return whether Auto would give fast distant terrain right now.
     */
    private static boolean autoResolvesToFast() {
        // The && checks presence first, so FastDistantTerrain is queried only when Distant
        // Horizons is present.
        return Services.distantHorizonsPresent() && FastDistantTerrain.dhRefinesApproachedTerrain();
    }

    private static Component throughputLabel(final SeedGenConfig.Throughput throughput) {
        return Component.literal(switch (throughput) {
            case CONSERVATIVE -> "Conservative";
            case BALANCED -> "Balanced";
            case AGGRESSIVE -> "Aggressive";
        });
    }

    /* Layout */

    /** Attaches a tooltip to the widget and returns it. */
    private static <T extends AbstractWidget> T withTooltip(final T widget, final String tooltip) {
        // The whole multi-line text block becomes one tooltip; its blank lines separate the
        // paragraphs.
        widget.setTooltip(Tooltip.create(Component.literal(tooltip)));
        return widget;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Drawn at y = 16, above the 36-pixel floor the rows start at.
        graphics.centeredText(this.font, this.title, this.width / 2, 16, TITLE_COLOUR);
        //Only drawn when it clears the rows
        if (this.height - NOTE_OFFSET > this.rowsBottom + 2) {
            graphics.centeredText(this.font, APPLIES_TO_NEW_TERRAIN, this.width / 2,
                                   this.height - NOTE_OFFSET, NOTE_COLOUR);
        }
    }

    /* Persistence */

    @Override
    public void onClose() {
        // Saving happens before the distance is applied and before leaving the screen, so the file
        // holds the values in use even if what follows throws.
        this.config.save();
        //Applies the extended distance setting
        if (Services.distantHorizonsPresent()) {
            ExtendedRenderDistance.onSettingChanged();
        }
        // Returns to the screen this one was opened from.
        this.minecraft.setScreenAndShow(this.parent);
    }

    /**
     * Steps through {@link SeedGenConfig#EXTENDED_DISTANCE_STEPS}, with the far left meaning off.
     */
    private static final class ExtendedDistanceSlider extends AbstractSliderButton {
        /**
         * Ten steps give eleven slider stops: position 0 for off, then 1/10 through 10/10 for each
         * step.
         */
        private static final int STEPS = SeedGenConfig.EXTENDED_DISTANCE_STEPS.length;
        private final SeedGenConfig config;

        ExtendedDistanceSlider(final int x, final int y, final SeedGenConfig config) {
            // The start position comes from extendedDistance(), not the raw field, so a stored
            // value of 4096 or less opens at off and one above 131072 opens at the last stop.
            super(x, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.empty(),
                  toPosition(config.extendedDistance()));
            this.config = config;
            // The superclass was given an empty message, so the label is filled here once config
            // is set.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            final int chunks = toChunks(this.value);
            this.setMessage(Component.literal("Extended distance: "
                + (chunks == 0 ? "Off" : chunks + " chunks")));
        }

        @Override
        protected void applyValue() {
            // Stores only the snapped step value, never the raw slider position.
            this.config.extendedDistanceChunks = toChunks(this.value);
        }

        /** Snapped to the nearest stop. */
        private static int toChunks(final double position) {
            // Position 0.27 gives round(2.7) = 3 and so step index 2, 12288 chunks; position 0.04
            // rounds to 0 and means off; Math.min keeps the index at most STEPS should the
            // position exceed 1.
            final int index = (int) Math.round(position * STEPS);
            return index == 0 ? 0 : SeedGenConfig.EXTENDED_DISTANCE_STEPS[Math.min(index, STEPS) - 1];
        }

        /** Position of the stop nearest to the given distance. */
        private static double toPosition(final int chunks) {
            if (chunks == 0) {
                return 0.0;
            }
            // Starting at index 0 means any nonzero distance, even one below 6144, lands on at
            // least the first stop; the strict < keeps the smaller step on a tie.
            int nearest = 0;
            for (int i = 1; i < STEPS; i++) {
                if (Math.abs(SeedGenConfig.EXTENDED_DISTANCE_STEPS[i] - chunks)
                    < Math.abs(SeedGenConfig.EXTENDED_DISTANCE_STEPS[nearest] - chunks)) {
                    nearest = i;
                }
            }
            // Shifted by one because position 0 is reserved for off; 10000 chunks is nearest 8192
            // at index 1, giving 0.2, which toChunks maps back to 8192.
            return (nearest + 1) / (double) STEPS;
        }
    }
}
