package mobius.seedrenderer.command;

import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;

import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.dh.FastDistantTerrain;
import mobius.seedrenderer.dh.ThroughputLimits;
import mobius.seedrenderer.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** {@code /seedrenderer}: tells whoever asks what SeedGen is doing, and where and why it stands aside. */
public final class SeedRendererCommand {

    private SeedRendererCommand() {
    }

    /** Adds the command; Forge may call this again whenever it rebuilds the tree. */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("seedrenderer").executes(context -> {
            final CommandSourceStack source = context.getSource();
            send(source, "Settings: " + SeedGenConfig.get().summary());
            if (!Services.distantHorizonsPresent()) {
                // Nothing is fed, so there is no detail, no limit and nowhere to stand aside.
                send(source, "Distant Horizons is not installed; Seed Renderer has nothing to feed and idles");
                return Command.SINGLE_SUCCESS;
            }
            send(source, "Distant terrain: " + FastDistantTerrain.summary());
            send(source, "Limits: " + ThroughputLimits.summary());
            final List<String> reasons = WorldgenCompat.standDownReasons();
            if (reasons.isEmpty()) {
                send(source, "Not standing aside anywhere");
            }
            for (String reason : reasons) {
                send(source, "Standing aside: " + reason);
            }
            return Command.SINGLE_SUCCESS;
        }));
    }

    /** One chat line, styled like the join greeting. */
    private static void send(final CommandSourceStack source, final String line) {
        source.sendSuccess(() -> Component.literal("[SeedGen] ")
                                          .withStyle(ChatFormatting.AQUA)
                                          .append(Component.literal(line)
                                                           .withStyle(ChatFormatting.GRAY)), false);
    }
}
