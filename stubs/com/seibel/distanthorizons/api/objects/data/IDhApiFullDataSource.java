// Stand-in for Distant Horizons' IDhApiFullDataSource: a square of data columns a generator fills.
package com.seibel.distanthorizons.api.objects.data;

/** A section's data columns, addressed by relative position 0..width-1. */
public interface IDhApiFullDataSource {

    int getWidthInDataColumns();
}
