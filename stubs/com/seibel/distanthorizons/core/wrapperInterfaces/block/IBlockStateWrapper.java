// Stand-in for Distant Horizons' core IBlockStateWrapper: the block type DH's id map stores.
package com.seibel.distanthorizons.core.wrapperInterfaces.block;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

/** DH's own block wrapper; API block wrappers are cast to this. */
public interface IBlockStateWrapper extends IDhApiBlockStateWrapper {
}
