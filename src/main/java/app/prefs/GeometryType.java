/*
 * Geometry kinds; getAll builds a new array holding all five constants in declaration order.
 */
package app.prefs;

import java.io.Serializable;

/**
 * Supported geometry types.
 */
public enum GeometryType implements Serializable {
  RASTER,
  POINT,
  POLYLINE,
  CIRCLE,
  POLYGON;

  public static GeometryType[] getAll() {
    return new GeometryType[]{RASTER, POINT, POLYLINE, CIRCLE, POLYGON};
  }
}
