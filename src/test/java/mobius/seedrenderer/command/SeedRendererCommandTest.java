package mobius.seedrenderer.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.config.SeedGenConfig;
import mobius.seedrenderer.dh.FastDistantTerrain;
import mobius.seedrenderer.dh.ThroughputLimits;
import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.platform.Services;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JOBS #13: /seedrenderer answers with what SeedGen is doing and where it stands aside. */
class SeedRendererCommandTest {

    @TempDir
    static Path dir;

    @Test
    void answersWithTheSummariesAndTheReasons() {
        System.setProperty("fabric.configDir", dir.toString());
        Services.install(new FabricPlatform());
        final Commands commands = new Commands();
        SeedRendererCommand.register(commands.getDispatcher());
        final ServerPlayer player = new ServerPlayer(new MinecraftServer(1L, false, "vanilla").overworld(), "Alex");
        final CommandSourceStack source = new CommandSourceStack(player);
        List.of(Level.OVERWORLD, Level.NETHER, Level.END).forEach(WorldgenCompat::clearStandDown);

        commands.performPrefixedCommand(source, "/seedrenderer");
        final List<String> summaries = List.of(
            "[SeedGen] Settings: " + SeedGenConfig.get().summary(),
            "[SeedGen] Distant terrain: " + FastDistantTerrain.summary(),
            "[SeedGen] Limits: " + ThroughputLimits.summary());
        assertEquals(summaries, player.receivedMessages().subList(0, 3));
        assertEquals("[SeedGen] Not standing aside anywhere", player.receivedMessages().get(3));

        WorldgenCompat.standDown(Level.END, "switched off in seedgen.json");
        try {
            commands.performPrefixedCommand(source, "/seedrenderer");
        } finally {
            WorldgenCompat.clearStandDown(Level.END);
        }
        assertEquals("[SeedGen] Standing aside: switched off in seedgen.json", player.receivedMessages().get(7));
        assertEquals(8, player.receivedMessages().size());
    }
}
