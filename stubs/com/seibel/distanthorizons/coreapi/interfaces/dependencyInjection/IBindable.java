// Stand-in for Distant Horizons' IBindable: what every injectable object offers.
package com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection;

/** Something DH can bind. */
public interface IBindable {
}
