package app.prefs;

import java.io.Serializable;

/**
 * Coordinate display formats; getAll returns a new array on each call, in declaration order, so a
 * caller's changes do not affect others.
 */
public enum CoordinateFormat implements Serializable {
  Decimal_Degrees,
  Degrees_Decimal_Minutes,
  Degrees_Minutes_Seconds,
  UTM,
  MGRS_UTM;

  public static CoordinateFormat[] getAll() {
    return new CoordinateFormat[]{
        Decimal_Degrees,
        Degrees_Decimal_Minutes,
        Degrees_Minutes_Seconds,
        UTM,
        MGRS_UTM
    };
  }

}
