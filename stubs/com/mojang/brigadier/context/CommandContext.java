// Stand-in for Brigadier's CommandContext: who ran the parsed command.
package com.mojang.brigadier.context;

/** What a running command knows about how it was called. */
public final class CommandContext<S> {
    private final S source;

    public CommandContext(final S source) {
        this.source = source;
    }

    public S getSource() {
        return this.source;
    }
}
