/*
 * Holds color resource ids as public static ints: a block of fixed literals, and a block whose
 * values are copied from R.color when Colors is first initialized. Nothing here computes, checks
 * or groups the values.
 */
package app.resources;

///////////////////////////////////////////////////////////////////////

public abstract class Colors
{
  ///////////////////////////////////////////////////////////////////////
  // Resource ids, each named after its hex value
  public static int color7f06001c = 2131099676;
  /**
   * As a worked check of the naming, the field above holds 2131099676, which is 0x7F06001C written
   * in decimal. Any name in this block can be checked against its value by converting its hex
   * digits.
   */
  public static int color7f06003a = 2131099706;
  public static int color7f060073 = 2131099763;
  public static int color7f060074 = 2131099764;
  public static int color7f060075 = 2131099765;
  public static int color7f06030e = 2131100430;
  public static int color7f06030f = 2131100431;
  public static int color7f060313 = 2131100435;

  ///////////////////////////////////////////////////////////////////////
  // Resource ids by name
  public static int hintColor = R.color.hintColor;
  public static int iconDisabled = R.color.iconDisabled;
  public static int iconEnabled = R.color.iconEnabled;
  public static int tab_initial = R.color.tab_initial;
  public static int tab_selected = R.color.tab_selected;
  public static int tab_unselected = R.color.tab_unselected;
}

///////////////////////////////////////////////////////////////////////
