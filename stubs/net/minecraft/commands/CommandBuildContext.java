// Stand-in for Minecraft's CommandBuildContext: the registries commands are built against.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

/** What command arguments may look up while the tree is built. */
public record CommandBuildContext(RegistryAccess registries) {
}
