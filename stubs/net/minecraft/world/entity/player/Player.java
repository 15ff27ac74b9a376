// Stand-in for Minecraft's Player: the type Forge's player events hand over.
package net.minecraft.world.entity.player;

/** A player. */
public abstract class Player {
}
