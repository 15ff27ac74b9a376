// Stand-in for Minecraft's CompoundTag: named NBT values (numbers, strings, arrays, lists and compounds).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** An NBT compound. Values are Java numbers, strings, arrays, {@link ListTag}s and {@link CompoundTag}s. */
public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    /** The raw value, or {@code null}. */
    public Object get(String key) {
        return values.get(key);
    }

    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    public double getDoubleOr(String key, double fallback) {
        return values.get(key) instanceof Number n ? n.doubleValue() : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return values.get(key) instanceof ListTag l ? l : new ListTag();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
