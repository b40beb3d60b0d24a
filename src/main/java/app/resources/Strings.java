/*
 * Holds string resource ids, along with a number of layout ids, as public static non-final ints
 * that callers read directly. The first block is fixed literals. The second is filled from
 * R.string and R.layout in declaration order the first time any Strings field is read, since that
 * read triggers class initialization. No field depends on another, so fields can be reordered,
 * added or removed without changing the others' values.
 */
package app.resources;

///////////////////////////////////////////////////////////////////////

public abstract class Strings
{
  ///////////////////////////////////////////////////////////////////////
  // Resource ids, each named after its hex value
  public static int string7f0c004e = 2131492942;
  /**
   * This holds 2131492943, one more than the field above, just as 0x7F0C004F is one more than
   * 0x7F0C004E. Consecutive hex names map to consecutive decimal values.
   */
  public static int string7f0c004f = 2131492943;
  public static int string7f0c0050 = 2131492944;
  public static int string7f0c0051 = 2131492945;
  public static int string7f0c0052 = 2131492946;
  public static int string7f0c0053 = 2131492947;
  public static int string7f0c0054 = 2131492948;
  public static int string7f0c0055 = 2131492949;
  public static int string7f0c0056 = 2131492950;
  public static int string7f0c0058 = 2131492952;
  public static int string7f0c0059 = 2131492953;
  public static int string7f0c005a = 2131492954;
  public static int string7f0c005b = 2131492955;
  public static int string7f0c005c = 2131492956;
  public static int string7f0c005d = 2131492957;
  public static int string7f0c005e = 2131492958;
  public static int string7f0c005f = 2131492959;
  public static int string7f0c0060 = 2131492960;
  public static int string7f0c0061 = 2131492961;
  public static int string7f0c0062 = 2131492962;
  public static int string7f0c0063 = 2131492963;
  public static int string7f0c0067 = 2131492967;
  public static int string7f0c0068 = 2131492968;
  public static int string7f0c0069 = 2131492969;
  public static int string7f0c006a = 2131492970;
  public static int string7f0c006b = 2131492971;
  /**
   * From here the literals alternate between low entries, starting at 0x7F0C001C, and higher ones,
   * 0x7F0C006C and then 0x7F0C00BE through 0x7F0C00D1. The interleaving has no effect on any
   * value.
   */
  public static int string7f0c001c = 2131492892;
  public static int string7f0c006c = 2131492972;
  public static int string7f0c001d = 2131492893;
  public static int string7f0c006d = 2131492973;
  public static int string7f0c001e = 2131492894;
  /**
   * Worked number: 0x7F0C0000 is 2131492864, and adding 0xBE (190) gives 2131493054, the literal
   * here.
   */
  public static int string7f0c00be = 2131493054;
  public static int string7f0c001f = 2131492895;
  public static int string7f0c00bf = 2131493055;
  public static int string7f0c0020 = 2131492896;
  public static int string7f0c00c0 = 2131493056;
  public static int string7f0c0022 = 2131492898;
  public static int string7f0c00c1 = 2131493057;
  public static int string7f0c0023 = 2131492899;
  public static int string7f0c00c2 = 2131493058;
  public static int string7f0c0024 = 2131492900;
  public static int string7f0c00c3 = 2131493059;
  public static int string7f0c0025 = 2131492901;
  public static int string7f0c00c4 = 2131493060;
  public static int string7f0c0028 = 2131492904;
  public static int string7f0c00c6 = 2131493062;
  public static int string7f0c002d = 2131492909;
  public static int string7f0c00c8 = 2131493064;
  public static int string7f0c003e = 2131492926;
  public static int string7f0c00c9 = 2131493065;
  public static int string7f0c003f = 2131492927;
  public static int string7f0c00ca = 2131493066;
  public static int string7f0c0040 = 2131492928;
  public static int string7f0c00cb = 2131493067;
  public static int string7f0c0041 = 2131492929;
  public static int string7f0c00cc = 2131493068;
  public static int string7f0c0042 = 2131492930;
  public static int string7f0c00d1 = 2131493073;
  public static int string7f0c0043 = 2131492931;
  /**
   * From here the entries run in order again up to 0x7F0C004D, whose value 2131492941 sits
   * directly below the block's first literal, 2131492942.
   */
  public static int string7f0c0045 = 2131492933;
  public static int string7f0c0046 = 2131492934;
  public static int string7f0c0047 = 2131492935;
  public static int string7f0c0048 = 2131492936;
  public static int string7f0c0049 = 2131492937;
  public static int string7f0c004a = 2131492938;
  public static int string7f0c004b = 2131492939;
  public static int string7f0c004c = 2131492940;
  public static int string7f0c004d = 2131492941;

  ///////////////////////////////////////////////////////////////////////
  // Resource ids by name
  public static int activityAppInfo = R.layout.activityAppInfo;
  public static int activityContact = R.layout.activityContact;
  public static int addHoleMessage = R.string.addHoleMessage;
  public static int addHoleTitle = R.string.addHoleTitle;
  public static int application_name = R.string.application_name;
  public static int areaFragment = R.layout.areaFragment;
  public static int bubbleLayout = R.layout.bubbleLayout;
  public static int choiceItem = R.layout.choiceItem;
  public static int conversion_failed = R.string.conversion_failed;
  public static int coord_converter_app_crashed_title = R.string.coord_converter_app_crashed_title;
  public static int crsSelectorDialog = R.layout.crsSelectorDialog;
  public static int ddmFragment = R.layout.ddmFragment;
  public static int dialogCrsPicker = R.layout.dialogCrsPicker;
  public static int dmsFragmentLayout = R.layout.dmsFragmentLayout;
  public static int edit_waypoint = R.string.edit_waypoint;
  public static int error_oh_snapp = R.string.error_oh_snapp;
  public static int field_required = R.string.field_required;
  public static int fragmentElevation = R.layout.fragmentElevation;
  public static int fragmentGps = R.layout.fragmentGps;
  public static int fragmentMain = R.layout.fragmentMain;
  public static int fragmentTransform = R.layout.fragmentTransform;
  public static int generating_conversion_history = R.string.generating_conversion_history;
  public static int historyFragment = R.layout.historyFragment;
  public static int historyItem = R.layout.historyItem;
  /**
   * This reads the same R.layout.infoBubble as Layouts.infoBubble. Both start with one value, but
   * each can be reassigned on its own.
   */
  public static int infoBubble = R.layout.infoBubble;
  public static int invalid_input = R.string.invalid_input;
  public static int lineFragmentLayout = R.layout.lineFragmentLayout;
  public static int mainFragment = R.layout.mainFragment;
  public static int mgrsFragment = R.layout.mgrsFragment;
  public static int name_required = R.string.name_required;
  public static int new_waypoint = R.string.new_waypoint;
  public static int oneTimeDialog = R.layout.oneTimeDialog;
  public static int op_failed = R.string.op_failed;
  public static int placeItem = R.layout.placeItem;
  public static int premium_dialog_message = R.string.premium_dialog_message;
  public static int premium_dialog_title = R.string.premium_dialog_title;
  public static int premiumMessage = R.string.premiumMessage;
  public static int projectItem = R.layout.projectItem;
  public static int save_failed = R.string.save_failed;
  public static int save_text_file_message_long = R.string.save_text_file_message_long;
  public static int savedListFragment = R.layout.savedListFragment;
  public static int session_error_report_email = R.string.session_error_report_email;
  public static int share_csv_list = R.string.share_csv_list;
  public static int shareCoordinateLayout = R.layout.shareCoordinateLayout;
  public static int thumbnailItem = R.layout.thumbnailItem;
  public static int toast_msg_copied = R.string.toast_msg_copied;
  public static int transparency = R.string.transparency;
  public static int update = R.string.update;
  public static int valid_zones = R.string.valid_zones;
  public static int waypoint_saved = R.string.waypoint_saved;
  public static int waypoint_updated = R.string.waypoint_updated;
  public static int waypointListFragment = R.layout.waypointListFragment;
}

///////////////////////////////////////////////////////////////////////
