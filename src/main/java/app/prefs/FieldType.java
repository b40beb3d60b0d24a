/*
 * getAll returns a fresh array of the three value types, in declaration order.
 */
package app.prefs;

import java.io.Serializable;

/**
 * Field value types
 */
public enum FieldType implements Serializable {
  TEXT,
  DOUBLE,
  INTEGER;

  public static FieldType[] getAll() {
    return new FieldType[]{TEXT, DOUBLE, INTEGER};
  }
}
