/*
 * Export file formats plus all; getAll returns a fresh array that lists every constant in
 * declaration order.
 */
package app.prefs;

import java.io.Serializable;

/**
 * Supported file formats
 */
public enum ExportFormat implements Serializable {
  csv,
  gpx,
  kml,
  geojson,
  geotext,
  shapefile,

  all;

  public static ExportFormat[] getAll() {
    return new ExportFormat[]{csv, gpx, kml, geojson, geotext, shapefile, all};
  }
}
