/*
 * Holds layout resource ids for code to pass around, as four literal ints and a named block read
 * from R at class initialization. All fields are public, static and non-final, so every reader
 * shares one mutable value per field.
 */
package app.resources;

///////////////////////////////////////////////////////////////////////

public abstract class Layouts
{
  ///////////////////////////////////////////////////////////////////////
  // Resource ids, each named after its hex value
  public static int layout7f030000 = 2130903040;
  public static int layout7f03000b = 2130903051;
  public static int layout7f03000c = 2130903052;
  public static int layout7f03000d = 2130903053;

  ///////////////////////////////////////////////////////////////////////
  // Resource ids by name
  public static int activityMain = R.layout.activityMain;
  public static int column_selector = R.layout.column_selector;
  public static int contactDialog = R.layout.contactDialog;
  public static int fragment_bulk_conversion = R.layout.fragment_bulk_conversion;
  public static int fragment_module_list = R.layout.fragment_module_list;
  public static int home = R.layout.home;
  /**
   * Strings.infoBubble reads the same R.layout.infoBubble. The two fields start out equal, but
   * either can change on its own if it is reassigned.
   */
  public static int infoBubble = R.layout.infoBubble;
  public static int layer_properties = R.layout.layer_properties;
  /**
   * This value comes from R.array, not R.layout, so it is an array resource id rather than a
   * layout id.
   */
  public static int layerColors = R.array.layerColors;
  public static int new_field_popup = R.layout.new_field_popup;
  public static int new_waypoint_utm = R.layout.new_waypoint_utm;
  public static int polygonInfoDialog = R.layout.polygonInfoDialog;
  public static int segmentInfoDialog = R.layout.segmentInfoDialog;
  public static int subscriptionDialog = R.layout.subscriptionDialog;
}

///////////////////////////////////////////////////////////////////////
