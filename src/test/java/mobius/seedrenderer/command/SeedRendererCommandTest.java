/*
 * Runs the /seedrenderer command through a real dispatcher and checks the chat lines it sends
 * back. With Distant Horizons present the answer is four lines: settings, distant terrain, limits
 * and where SeedGen stands aside. With its classes hidden the answer is two lines: settings and a
 * not-installed notice. answer() captures standard output while the command runs, because chat to
 * the player is printed there, and strips the per-player prefix. The second test loads this class
 * again through a separate class loader and calls answer reflectively, so the mod code in that
 * loader runs without the DH classes.
 */
package mobius.seedrenderer.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

/** /seedrenderer answers with what SeedGen is doing and where it stands aside. */
class SeedRendererCommandTest {

    @TempDir
    static Path dir;

    /** The chat lines Alex reads after typing /seedrenderer, as the stand-in player prints them. */
    public static List<String> answer(final Path configDir) {
        // The config directory property is set before the platform is installed and the command is
        // registered, so both see the given folder.
        System.setProperty("fabric.configDir", configDir.toString());
        Services.install(new FabricPlatform());
        final Commands commands = new Commands();
        SeedRendererCommand.register(commands.getDispatcher());
        final ServerPlayer player = new ServerPlayer(new MinecraftServer(1L, false, "vanilla").overworld(), "Alex");
        final PrintStream out = System.out;
        final ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer only while the command runs. The finally
        // restores it even if the command throws.
        System.setOut(new PrintStream(chat, true));
        try {
            commands.performPrefixedCommand(new CommandSourceStack(player), "/seedrenderer");
        } finally {
            System.setOut(out);
        }
        // Every printed line starts with a prefix naming the receiving player. Stripping it leaves
        // the plain text that the tests compare.
        return chat.toString().lines().map(line -> line.replace("[chat to Alex] ", "")).toList();
    }

    @Test
    void answersWithTheSummariesAndTheReasons() {
        // Clears any stand-down left over in the three dimensions, so the fourth line reads that
        // SeedGen stands aside nowhere.
        List.of(Level.OVERWORLD, Level.NETHER, Level.END).forEach(WorldgenCompat::clearStandDown);
        final List<String> answer = answer(dir);
        assertEquals(List.of(
            "[SeedGen] Settings: " + SeedGenConfig.get().summary(),
            "[SeedGen] Distant terrain: " + FastDistantTerrain.summary(),
            "[SeedGen] Limits: " + ThroughputLimits.summary(),
            "[SeedGen] Not standing aside anywhere"), answer);

        // Once the End stands aside, the fourth line (index 3) carries that reason. The finally
        // clears the stand-down so later answers start clean.
        WorldgenCompat.standDown(Level.END, "switched off in seedgen.json");
        try {
            assertEquals("[SeedGen] Standing aside: switched off in seedgen.json", answer(dir).get(3));
        } finally {
            WorldgenCompat.clearStandDown(Level.END);
        }
    }

    @Test
    void withoutDhSaysSoInsteadOfTheLimitsAndStandDowns() throws Throwable {
        // A game without DH: the example's loader hides DH's classes from the mod.
        final ClassLoader game = new ExampleHost.ModClassLoader(getClass().getClassLoader(), true);
        // Loading this test class by name through the other loader gives a second copy of it. Its
        // answer runs against the mod classes as that loader sees them.
        final Method answer = game.loadClass(getClass().getName()).getMethod("answer", Path.class);
        answer.setAccessible(true);
        final List<?> lines;
        try {
            // invoke wraps anything that answer throws. Rethrowing the cause makes the test fail
            // with the real error.
            lines = (List<?>) answer.invoke(null, dir);
        } catch (InvocationTargetException failed) {
            throw failed.getCause();
        }
        // Only two lines come back: the limits and stand-aside lines are left out when DH is
        // absent.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).toString().startsWith("[SeedGen] Settings: "));
        assertEquals("[SeedGen] Distant Horizons is not installed; Seed Renderer has nothing to feed and idles",
                lines.get(1));
    }
}
