package geo.crs;

import java.io.Serializable;

/**
 * Common base of the geographic and projected coordinate systems. It adds nothing of its own.
 */
public abstract class CoordinateSystem implements Serializable {
}
