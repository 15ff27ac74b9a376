/*
 * Runs the sampler validation on an overworld with seed 7 and the validate property set to
 * "16:1500", then reads the report it writes to standard error. Going by the asserted lines, the
 * run samples 16 columns within 1500 blocks of the origin. It reports each quality against the
 * world's heights, with EXACT matching all 16, and prints a search-cost line. The halt callback
 * only sets a flag, so the test can see the run ended by calling it.
 */
package mobius.seedrenderer.dev;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The validation reports the sampler against the world's heights, then halts. */
class SamplerValidationTest {

    @Test
    void reportsEachQualityAgainstTheWorldThenHalts() {
        final MinecraftServer server = new MinecraftServer(7L, false, "vanilla");
        final AtomicBoolean halted = new AtomicBoolean();
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The property is set only for this run and cleared in the finally. Classes that read it
        // once when first loaded, such as MarginCheck and SurfaceCrossingCheck, see it only if
        // this run loads them first.
        System.setProperty("seedrenderer.validate", "16:1500");
        System.setErr(new PrintStream(log, true));
        try {
            SeedRenderer.runValidation(server.overworld(), () -> halted.set(true));
        } finally {
            System.setErr(err);
            System.clearProperty("seedrenderer.validate");
        }
        final String report = log.toString();
        assertTrue(halted.get());
        assertTrue(report.contains("[bench] 16 columns within 1500 blocks of (0, 0)"), report);
        // The world's own heights come from the same final density the exact search reads.
        assertTrue(report.contains("[bench] EXACT: 16 of 16 exact"), report);
        assertTrue(report.contains("[bench] search cost: "), report);
    }
}
