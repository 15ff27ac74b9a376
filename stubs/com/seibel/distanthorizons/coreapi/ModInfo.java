// Stand-in for Distant Horizons' ModInfo: the build's identity constants.
package com.seibel.distanthorizons.coreapi;

/** DH's identity; {@link #VERSION} is a compile-time constant, read from the class file by mixin checks. */
public final class ModInfo {

    public static final String VERSION = "2.4.5-b";
    /** Worked out from the version, so not a constant. */
    public static final boolean IS_DEV_BUILD = VERSION.toLowerCase().contains("dev");

    private ModInfo() {
    }
}
