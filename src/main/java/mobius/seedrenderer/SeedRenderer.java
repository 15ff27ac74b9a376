package mobius.seedrenderer;

import java.util.List;

import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.dev.SamplerValidation;
import mobius.seedrenderer.dh.SeedWorldGenBinding;
import mobius.seedrenderer.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared entry point. */
public final class SeedRenderer {

    public static final String MOD_ID = "seedrenderer";
    public static final String DISTANT_HORIZONS_ID = "distanthorizons";

    public static final Logger LOGGER = LoggerFactory.getLogger("SeedRenderer");

    /**
     * Set to {@code samples[:radius]} to run the sampler validation on this world and then halt.
     * Unset in a normal run; the only way to reach that code is to ask for it on the command line.
     */
    private static final String VALIDATE_PROPERTY = "seedrenderer.validate";

    private SeedRenderer() {
    }

    public static void init() {
        if (Services.distantHorizonsPresent()) {
            SeedWorldGenBinding.register();
        } else {
            LOGGER.warn("Distant Horizons is not installed; Seed Renderer has nothing to feed "
                    + "and will idle");
        }
        LOGGER.info("Seed Renderer loaded on {}", Services.platform().name());
    }

    /** Tells the player in-game why SeedGen has stood aside, outside a dedicated server. */
    public static void greet(final ServerPlayer player) {
        // Only a server that is not dedicated sends these messages; a dedicated server returns
        // before the loop.
        if (player.level().getServer().isDedicatedServer()) {
            return;
        }
        // There is one chat line per distinct reason, because dimensions that stand aside for the
        // same reason share a line.
        for (String reason : WorldgenCompat.standDownReasons()) {
            player.sendSystemMessage(
                    Component.literal("[SeedGen] ")
                            .withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(reason)
                            .withStyle(ChatFormatting.GRAY)));
        }
    }

    /** True when this launch asked to run the sampler validation. */
    public static boolean validationRequested() {
        String spec = System.getProperty(VALIDATE_PROPERTY);
        return spec != null && !spec.isBlank();
    }

    /**
     * Runs the sampler validation on this world and logs its report; {@code halt} is run
     * afterwards in every case.
     *
     * <p>A failure is caught and logged rather than re-thrown.
     */
    public static void runValidation(final ServerLevel overworld, final Runnable halt) {
        // Call only after validationRequested() is true. For example, "200:8000" gives 200 samples
        // over radius 8000, and "200" alone gives radius 5000. A malformed spec fails inside the
        // try, so it is logged and the halt still runs.
        try {
            String[] parts = System.getProperty(VALIDATE_PROPERTY).split(":");
            int samples = Integer.parseInt(parts[0].trim());
            int radius = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 5000;
            List<String> report = SamplerValidation.run(overworld, samples, radius, 0, 0);
            report.forEach(line -> LOGGER.info("[bench] {}", line));
        } catch (Throwable t) {
            LOGGER.error("[bench] sampler validation failed", t);
        } finally {
            halt.run();
        }
    }
}
