// Stand-in for Forge's TickEvent: tick events in two phases, here the client tick.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted at the start and at the end of each tick. */
public class TickEvent extends Event {

    /** Which end of the tick. */
    public enum Phase {
        START,
        END
    }

    public final Phase phase;

    public TickEvent(final Phase phase) {
        this.phase = phase;
    }

    /** A client tick; the host posts START before and END after each one. */
    public static class ClientTickEvent extends TickEvent {

        public ClientTickEvent(final Phase phase) {
            super(phase);
        }
    }
}
