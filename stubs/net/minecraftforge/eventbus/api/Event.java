// Stand-in for Forge's event base class.
package net.minecraftforge.eventbus.api;

/** Anything posted on an event bus. */
public class Event {
}
