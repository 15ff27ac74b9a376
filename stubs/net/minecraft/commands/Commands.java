// Stand-in for Minecraft's Commands: the server's command dispatcher and how typed commands reach it.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

/** Holds the server's command tree. */
public final class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(final String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** The tree the loaders' registration events hand to mods. */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return this.dispatcher;
    }

    /** Runs a command as typed in chat, slash included; a parse error goes back to the caller. */
    public void performPrefixedCommand(final CommandSourceStack source, final String command) {
        try {
            this.dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        }
    }

    /** Which kind of server a command tree is built for. */
    public enum CommandSelection {
        DEDICATED,
        INTEGRATED
    }
}
