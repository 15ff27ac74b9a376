// Stand-in for Minecraft's Registry: ids to values and back, in registration order.
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry of values keyed by id; safe for concurrent reads once filled. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = Collections.synchronizedMap(new LinkedHashMap<>());
    // Lock-free, as generator threads look block ids up; values are compared as their classes do.
    private final Map<T, Holder.Reference<T>> byValue = new ConcurrentHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Registers a value; a second registration under the same id is refused. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        if (byId.putIfAbsent(entryKey.identifier(), holder) != null) {
            throw new IllegalStateException("Duplicate registration of " + entryKey);
        }
        byValue.put(value, holder);
        return holder;
    }

    public Holder.Reference<T> register(Identifier id, T value) {
        return register(ResourceKey.create(key, id), value);
    }

    /** The id a value is registered under, or {@code null}. */
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    /** The value under an id, or {@code null}. */
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byId.get(entryKey.identifier()));
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
        return get(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + entryKey));
    }

    public Set<Identifier> keySet() {
        synchronized (byId) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
        }
    }
}
