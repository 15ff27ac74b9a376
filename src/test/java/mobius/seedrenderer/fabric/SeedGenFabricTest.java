/*
 * Starts the Fabric entrypoint, then fires by hand each game and DH event it is expected to hook,
 * and checks the effect of each. The level-load event must bind a SeedWorldGenerator and write
 * seedgen.json into the temporary config directory. The join event and /seedrenderer must both
 * write to Alex's chat, and the server-started event must halt the server. The config directory,
 * the validate property and SharedApi.init() are all set up before onInitialize runs.
 */
package mobius.seedrenderer.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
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

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Fabric entrypoint installs the platform, binds to DH and hooks the server's events. */
class SeedGenFabricTest {

    @TempDir
    static Path config;

    @Test
    void startsOnFabric() {
        System.setProperty("fabric.configDir", config.toString());
        // The value is only passed along; the last assertion expects this property to make the
        // server-started hook halt the server.
        System.setProperty("seedrenderer.validate", "2:100");
        SharedApi.init();
        new SeedGenFabric().onInitialize();
        assertEquals("Fabric", Services.platform().name());

        MinecraftServer server = new MinecraftServer(3L, false, "vanilla");
        ServerLevelWrapper overworld = ServerLevelWrapper.getWrapper(server.overworld());
        // Fired as DH would fire it on loading a level; the assertion after it reads the generator
        // that the handler bound.
        ApiEventInjector.INSTANCE.fireAllEvents(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent.EventParam(overworld));
        assertInstanceOf(SeedWorldGenerator.class, WorldGeneratorInjector.INSTANCE.get(overworld));
        assertTrue(config.resolve("seedgen.json").toFile().exists());

        Commands commands = new Commands();
        // Invoking the callback lets the entrypoint's listener register /seedrenderer on this
        // dispatcher before the command is run.
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), null,
                Commands.CommandSelection.INTEGRATED);
        ServerPlayer player = new ServerPlayer(server.overworld(), "Alex");
        // Set before the join event, because the chat check expects the greeting to open with this
        // reason.
        WorldgenCompat.standDown(Level.END, "a reason to tell");
        PrintStream out = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // Chat is captured from System.out, with autoflush on so that each printed line reaches
        // the buffer before it is read.
        System.setOut(new PrintStream(chat, true));
        try {
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), null, server);
            commands.performPrefixedCommand(new CommandSourceStack(player), "/seedrenderer");
        } finally {
            // Restored in finally, so a throwing hook cannot leave System.out pointed at the
            // buffer for later tests.
            System.setOut(out);
        }
        // The greeting, then the command's answer, as the stand-in player prints them.
        assertTrue(chat.toString().startsWith("[chat to Alex] [SeedGen] a reason to tell"));
        assertTrue(chat.toString().contains("[chat to Alex] [SeedGen] Settings: "));

        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        assertTrue(server.isHalted(), "the validation hook halts the server");
    }
}
