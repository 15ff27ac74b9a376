// Stand-in for Minecraft's CompoundTag: named NBT values (numbers, strings, arrays, lists and compounds).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** An NBT compound. Values are Java numbers, strings, arrays, {@link ListTag}s and {@link CompoundTag}s. */
public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    public ListTag getListOrEmpty(String key) {
        return values.get(key) instanceof ListTag l ? l : new ListTag();
    }
}
