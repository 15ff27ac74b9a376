// Stand-in for Minecraft's ChatFormatting: only the colours Seed Renderer styles its chat lines with.
package net.minecraft;

/** Chat colours. */
public enum ChatFormatting {
    GRAY, AQUA
}
