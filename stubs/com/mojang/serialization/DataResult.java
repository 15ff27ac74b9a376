// Stand-in for DataFixerUpper's DataResult: a result, or an error with an optional partial result.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;

/** A value, or an error message with whatever part of the value could be made. */
public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(String message, R partial) {
        return new DataResult<>(partial, message);
    }

    /** The value, complete or partial; an error message goes to {@code onError} first. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
        }
        return Optional.ofNullable(value);
    }
}
