package app.resources;

///////////////////////////////////////////////////////////////////////

public abstract class Strings
{
  ///////////////////////////////////////////////////////////////////////
  // Resource ids, each named after its hex value
  public static int string7f0c004e = 2131492942;
  /**
   * Strings share base 0x7f0c0000 = 2131492864; entry 0x4e = 78 gives 2131492942. The leading 0x7f
   * keeps the int sign bit clear, so every value is positive. A leading byte of 0x80 or more would
   * come out negative.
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
   * Order breaks here: 0x7f0c001c = 2131492864 + 28 = 2131492892 is the smallest string id, yet it
   * follows 0x7f0c006b.
   */
  public static int string7f0c001c = 2131492892;
  public static int string7f0c006c = 2131492972;
  public static int string7f0c001d = 2131492893;
  public static int string7f0c006d = 2131492973;
  public static int string7f0c001e = 2131492894;
  /**
   * From here declarations alternate between a low run and a high run. 0xbe = 190 gives
   * 2131493054.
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
  /**
   * 0xd1 = 209 gives 2131493073, the largest string id. It is declared before several smaller
   * ones.
   */
  public static int string7f0c00d1 = 2131493073;
  public static int string7f0c0043 = 2131492931;
  public static int string7f0c0045 = 2131492933;
  public static int string7f0c0046 = 2131492934;
  public static int string7f0c0047 = 2131492935;
  public static int string7f0c0048 = 2131492936;
  public static int string7f0c0049 = 2131492937;
  public static int string7f0c004a = 2131492938;
  public static int string7f0c004b = 2131492939;
  public static int string7f0c004c = 2131492940;
  public static int string7f0c004d = 2131492941;
}

///////////////////////////////////////////////////////////////////////
