// Stand-in for DataFixerUpper's DynamicOps: builds one serialized format's values (only what the codecs here use).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** Makes values of a serialized format {@code T}. */
public interface DynamicOps<T> {
    T createString(String value);

    T createList(List<T> values);

    /** A map whose entries keep the given order. */
    T createMap(Map<String, T> entries);
}
