// Stand-in for Distant Horizons' IDhApiUnsafeWrapper: a wrapper around a Minecraft object.
package com.seibel.distanthorizons.api.interfaces;

/** Wraps a Minecraft object; the object's type depends on the Minecraft version. */
public interface IDhApiUnsafeWrapper {

    Object getWrappedMcObject();
}
