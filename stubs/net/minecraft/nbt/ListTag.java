// Stand-in for Minecraft's ListTag: an NBT list.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

/** An NBT list; elements are held as {@link CompoundTag} does its values. */
public final class ListTag {
    private final List<Object> values = new ArrayList<>();

    public void add(Object value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    /** The raw element, or {@code null} past the end. */
    public Object get(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public int getIntOr(int index, int fallback) {
        return get(index) instanceof Number n ? n.intValue() : fallback;
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
