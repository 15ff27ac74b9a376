// Stand-in for Brigadier's CommandSyntaxException: input that names no runnable command.
package com.mojang.brigadier.exceptions;

/** Thrown when input cannot be parsed into a command. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(final String message) {
        super(message);
    }
}
