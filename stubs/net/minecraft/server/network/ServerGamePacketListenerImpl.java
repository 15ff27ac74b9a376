// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, as join events hand it over.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** A joined player's connection. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }
}
