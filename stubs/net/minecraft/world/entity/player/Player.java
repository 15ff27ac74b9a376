// Stand-in for Minecraft's Player: a player entity.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** A player. */
public abstract class Player extends Entity {

    /** Shows a system message in this player's chat. */
    public abstract void sendSystemMessage(Component message);
}
