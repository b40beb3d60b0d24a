/*
 * Holds dimension resource ids, some as literals and some read from R.dimen at class
 * initialization. The fields are not final, so they are not constant expressions: they cannot
 * serve as switch case labels or annotation values, and any assignment changes them for every
 * reader.
 */
package app.resources;

///////////////////////////////////////////////////////////////////////

public abstract class Dimens
{
  ///////////////////////////////////////////////////////////////////////
  // Resource ids, each named after its hex value
  public static int dimen7f070067 = 2131165287;
  public static int dimen7f07024d = 2131165773;
  public static int dimen7f07032e = 2131165998;
  public static int dimen7f07032f = 2131165999;
  public static int dimen7f070338 = 2131166008;

  ///////////////////////////////////////////////////////////////////////
  // Resource ids by name
  public static int markerIconSize = R.dimen.markerIconSize;
  public static int swatchSize = R.dimen.swatchSize;
  public static int thumbnailSize = R.dimen.thumbnailSize;
}

///////////////////////////////////////////////////////////////////////
