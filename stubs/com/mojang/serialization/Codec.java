// Stand-in for DataFixerUpper's Codec: encodes values through a DynamicOps (encoding only; nothing here decodes).
package com.mojang.serialization;

/** Writes values of type {@code A} into any serialized format. */
public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
