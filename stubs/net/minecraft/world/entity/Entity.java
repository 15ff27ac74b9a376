// Stand-in for Minecraft's Entity: only the members Seed Renderer calls.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** Something in a level. */
public abstract class Entity {

    public abstract Level level();

    public abstract Component getName();
}
