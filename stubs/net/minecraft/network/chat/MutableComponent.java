// Stand-in for Minecraft's MutableComponent: chat text that styles and appends can be added to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;

/** Chat text with a style and appended siblings. */
public final class MutableComponent implements Component {
    private final String text;
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Collections.addAll(style, formats);
        return this;
    }

    /** The formats applied to this component itself. */
    public Set<ChatFormatting> getStyle() {
        return Collections.unmodifiableSet(style);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
