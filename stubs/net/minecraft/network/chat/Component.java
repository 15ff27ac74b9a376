// Stand-in for Minecraft's Component: chat text.
package net.minecraft.network.chat;

/** A piece of chat text; {@link #getString()} gives it without styling. */
public interface Component {

    /** The plain text, this component's and then its siblings'. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
