// Stand-in for Minecraft's ServerPlayer: a player on the server; chat sent to it is printed and kept.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** A player connected to the server. */
public class ServerPlayer extends Player {
    private final ServerLevel level;
    private final String name;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public ServerPlayer(ServerLevel level, String name) {
        this.level = level;
        this.name = name;
    }

    public ServerLevel level() {
        return level;
    }

    /** Prints {@code [chat to <name>] <text>} and keeps the text. */
    public void sendSystemMessage(Component message) {
        String text = message.getString();
        received.add(text);
        System.out.println("[chat to " + name + "] " + text);
    }

    /** The plain text of every message sent to this player, oldest first. */
    public List<String> receivedMessages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }
}
