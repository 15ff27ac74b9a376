/*
 * Builds the Forge mod on a client dist and checks the same effects as the Fabric test, each
 * reached by posting an event to MinecraftForge.EVENT_BUS. Those effects are the generator binding
 * on level load, the greeting and /seedrenderer reply in Alex's chat, and the halt on server
 * start. It also checks the client hook, which should make a SeedGen... button the first
 * renderable of DH's config screen.
 */
package mobius.seedrenderer.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.common.wrappers.gui.ConfigScreen;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.coreapi.DependencyInjection.ApiEventInjector;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import mobius.seedrenderer.compat.WorldgenCompat;
import mobius.seedrenderer.dh.SeedWorldGenerator;
import mobius.seedrenderer.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The @Mod class does what the Fabric entrypoint does, through Forge's event bus, with the client hooks on a client. */
class SeedGenForgeTest {

    @TempDir
    static Path config;

    @Test
    void startsOnForge() {
        System.setProperty("forge.configDir", config.toString());
        System.setProperty("seedrenderer.validate", "2:100");
        SharedApi.init();
        // The dist and the Minecraft client are set up before the mod is built, since the
        // config-screen check below expects the client hooks to be in place.
        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft client = new Minecraft(640, 480);
        // The instance is not kept; the assertions below check only what its constructor installed
        // and registered.
        new SeedGenForge();
        assertEquals("Forge", Services.platform().name());

        MinecraftServer server = new MinecraftServer(3L, false, "vanilla");
        ServerLevelWrapper overworld = ServerLevelWrapper.getWrapper(server.overworld());
        // Fired directly through DH's injector, not the Forge bus; the next line reads the
        // generator that the handler bound.
        ApiEventInjector.INSTANCE.fireAllEvents(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent.EventParam(overworld));
        assertInstanceOf(SeedWorldGenerator.class, WorldGeneratorInjector.INSTANCE.get(overworld));

        Commands commands = new Commands();
        // Posting this event lets the mod's listener put /seedrenderer on the dispatcher before
        // the command is run.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        ServerPlayer player = new ServerPlayer(server.overworld(), "Alex");
        // Must come before the login post: the greeting is expected to begin with this reason.
        WorldgenCompat.standDown(Level.END, "a reason to tell");
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        System.setOut(new PrintStream(chat, true));
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            commands.performPrefixedCommand(new CommandSourceStack(player), "/seedrenderer");
        } finally {
            // Restored in finally, so a failing handler cannot leave System.out captured.
            System.setOut(out);
        }
        // The greeting, then the command's answer, as the stand-in player prints them.
        assertTrue(chat.toString().startsWith("[chat to Alex] [SeedGen] a reason to tell"));
        assertTrue(chat.toString().contains("[chat to Alex] [SeedGen] Settings: "));

        client.setScreen(new ConfigScreen(null));
        assertEquals("SeedGen...", client.screen.renderables().get(0).getMessage().getString());

        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        assertTrue(server.isHalted(), "the validation hook halts the server");
    }
}
