package app.prefs;

import java.io.Serializable;

/**
 * Apps location setting modes
 */
public enum LocationMode implements Serializable {
  poi,
  gps,
  normal;

  /**
   * Retrieves all defined modes
   */
  public static LocationMode[] getAll() {
    // Builds a new array on each call, in declaration order.
    return new LocationMode[]{poi, gps, normal};
  }
}
