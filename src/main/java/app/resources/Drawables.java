/*
 * Collects drawable resource ids into one table of public static ints that callers read directly,
 * since the class declares no methods. The first block is written as number literals. The second
 * copies each value from the R.drawable field of the same name, once, when Drawables is
 * initialized. Because the class is abstract and declares no constructor, it can be subclassed but
 * not instantiated.
 */
package app.resources;

///////////////////////////////////////////////////////////////////////

public abstract class Drawables
{
  ///////////////////////////////////////////////////////////////////////
  // Resource ids, each named after its hex value
  public static int drawable7f0800ef = 2131230959;
  /**
   * Unlike the named block, these literals never go through R. They keep the same numbers if R is
   * regenerated with different values, and they are not checked against it.
   */
  public static int drawable7f0800f0 = 2131230960;
  public static int drawable7f0800f1 = 2131230961;
  public static int drawable7f0800f3 = 2131230963;
  public static int drawable7f0800f4 = 2131230964;
  public static int drawable7f080102 = 2131230978;
  public static int drawable7f08010e = 2131230990;
  public static int drawable7f08014c = 2131231052;
  public static int drawable7f080152 = 2131231058;
  public static int drawable7f080153 = 2131231059;
  public static int drawable7f080159 = 2131231065;
  public static int drawable7f08015a = 2131231066;
  public static int drawable7f08015b = 2131231067;
  public static int drawable7f08015c = 2131231068;
  /**
   * The literal block is not in numeric order: this 0x7F08007F entry follows 0x7F08015C. Order has
   * no effect, because no field reads another during initialization. Its value, 2131230847, is
   * 0x7F08007F in decimal, just as 2131230959 above is 0x7F0800EF.
   */
  public static int drawable7f08007f = 2131230847;
  public static int drawable7f080082 = 2131230850;
  public static int drawable7f080083 = 2131230851;
  public static int drawable7f080085 = 2131230853;
  public static int drawable7f0800a8 = 2131230888;
  public static int drawable7f0800b4 = 2131230900;
  public static int drawable7f0800b9 = 2131230905;
  public static int drawable7f0800bd = 2131230909;
  public static int drawable7f0800be = 2131230910;
  public static int drawable7f0800c1 = 2131230913;
  public static int drawable7f0800c3 = 2131230915;
  public static int drawable7f0800c5 = 2131230917;
  public static int drawable7f0800c6 = 2131230918;
  public static int drawable7f0800c7 = 2131230919;
  public static int drawable7f0800c8 = 2131230920;
  public static int drawable7f0800c9 = 2131230921;
  public static int drawable7f0800cb = 2131230923;
  public static int drawable7f0800d4 = 2131230932;
  public static int drawable7f0800da = 2131230938;
  public static int drawable7f0800e0 = 2131230944;
  public static int drawable7f0800e1 = 2131230945;
  public static int drawable7f0800e2 = 2131230946;
  public static int drawable7f0800e3 = 2131230947;
  public static int drawable7f0800e5 = 2131230949;
  public static int drawable7f0800e7 = 2131230951;
  public static int drawable7f0800ec = 2131230956;

  ///////////////////////////////////////////////////////////////////////
  // Resource ids by name
  public static int circleLayer = R.drawable.circleLayer;
  /**
   * Each named field holds whatever int R.drawable has for that name when Drawables is
   * initialized. A later change to the R field does not reach this copy, while assigning to this
   * field changes what every reader of Drawables sees.
   */
  public static int colorSwatch = R.drawable.colorSwatch;
  public static int markerIcon = R.drawable.markerIcon;
  public static int markerIconAlternate = R.drawable.markerIconAlternate;
  public static int moduleBulk = R.drawable.moduleBulk;
  public static int moduleDdm = R.drawable.moduleDdm;
  public static int moduleDegrees = R.drawable.moduleDegrees;
  public static int moduleDms = R.drawable.moduleDms;
  public static int moduleElevation = R.drawable.moduleElevation;
  public static int moduleGps = R.drawable.moduleGps;
  public static int moduleMaps = R.drawable.moduleMaps;
  public static int moduleMgrs = R.drawable.moduleMgrs;
  public static int moduleSaved = R.drawable.moduleSaved;
  public static int moduleShare = R.drawable.moduleShare;
  public static int moduleTools = R.drawable.moduleTools;
  public static int moduleTransform = R.drawable.moduleTransform;
  public static int moduleUtm = R.drawable.moduleUtm;
  public static int overlayDefaultIcon = R.drawable.overlayDefaultIcon;
  public static int pointLayerIcon = R.drawable.pointLayerIcon;
  public static int polygonIcon = R.drawable.polygonIcon;
  public static int polylineLayerIcon = R.drawable.polylineLayerIcon;
  public static int rasterIcon = R.drawable.rasterIcon;
  public static int routeIcon = R.drawable.routeIcon;
  public static int statusDefault = R.drawable.statusDefault;
  public static int statusHighlighted = R.drawable.statusHighlighted;
  /**
   * The tool fields are plain int copies like the rest. Code that needs one of these icons reads
   * the field directly, because nothing here maps a tool to its icon.
   */
  public static int toolArea = R.drawable.toolArea;
  public static int toolDistanceBearing = R.drawable.toolDistanceBearing;
  public static int toolLineConversion = R.drawable.toolLineConversion;
}

///////////////////////////////////////////////////////////////////////
