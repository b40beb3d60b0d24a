/*
 * Holds style resource ids as four literal ints, alongside two menu ids read from R.menu at class
 * initialization. The class has no methods, so callers read or reassign the fields directly.
 */
package app.resources;

///////////////////////////////////////////////////////////////////////

public abstract class Styles
{
  ///////////////////////////////////////////////////////////////////////
  // Resource ids, each named after its hex value
  public static int style7f0e0000 = 2131623936;
  public static int style7f0e0001 = 2131623937;
  public static int style7f0e0002 = 2131623938;
  public static int style7f0e0003 = 2131623939;

  ///////////////////////////////////////////////////////////////////////
  // Resource ids by name
  public static int areaMenu = R.menu.areaMenu;
  public static int waypointListMenu = R.menu.waypointListMenu;
}

///////////////////////////////////////////////////////////////////////
