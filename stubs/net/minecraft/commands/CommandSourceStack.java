// Stand-in for Minecraft's CommandSourceStack: who ran a command, and where its answers go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A command's caller: here always a player, who receives every answer in chat. */
public final class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(final ServerPlayer player) {
        this.player = player;
    }

    /** Sends a result line to the caller; {@code broadcastToOps} has no other listeners here. */
    public void sendSuccess(final Supplier<Component> message, final boolean broadcastToOps) {
        this.player.sendSystemMessage(message.get());
    }

    /** Tells the caller the command failed. */
    public void sendFailure(final Component message) {
        this.player.sendSystemMessage(message);
    }
}
