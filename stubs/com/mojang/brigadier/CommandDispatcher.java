// Stand-in for Brigadier's CommandDispatcher: registers literal commands and parses input against them.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The command tree, one level deep: each registered word and what it runs. */
public final class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> literals = new LinkedHashMap<>();

    /** Adds the command; registering the same word again replaces it. */
    public void register(final LiteralArgumentBuilder<S> command) {
        this.literals.put(command.getLiteral(), command);
    }

    /**
     * Parses the input (without a leading slash) and runs the command it names.
     *
     * @throws CommandSyntaxException when the word is unknown, runs nothing, or is followed by
     *     arguments it does not take.
     */
    public int execute(final String input, final S source) throws CommandSyntaxException {
        final String[] words = input.trim().split("\\s+");
        final LiteralArgumentBuilder<S> literal = this.literals.get(words[0]);
        if (literal == null) {
            throw new CommandSyntaxException("Unknown command: " + input);
        }
        if (words.length > 1) {
            throw new CommandSyntaxException("Incorrect argument for command: " + input);
        }
        if (literal.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return literal.getCommand().run(new CommandContext<>(source));
    }
}
