// Stand-in for Distant Horizons' DataCorruptedException: data that breaks DH's format rules.
package com.seibel.distanthorizons.core.util.objects;

/** Thrown when data would not fit DH's format. */
public class DataCorruptedException extends Exception {

    public DataCorruptedException(final String message) {
        super(message);
    }
}
