// Stand-in for Distant Horizons' DhApiResult: success flag and message of an API call.
package com.seibel.distanthorizons.api.objects;

/** The outcome of a DH API call. */
public final class DhApiResult<T> {

    public final boolean success;
    /** Never null; empty when there is nothing to say. */
    public final String message;

    private DhApiResult(final boolean success, final String message) {
        this.success = success;
        this.message = message == null ? "" : message;
    }

    public static <Pt> DhApiResult<Pt> createSuccess() {
        return new DhApiResult<>(true, "");
    }

    public static <Pt> DhApiResult<Pt> createFail(final String message) {
        return new DhApiResult<>(false, message);
    }
}
