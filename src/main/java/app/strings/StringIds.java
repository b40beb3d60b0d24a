/*
 * Holds twenty-one public static int fields with string resource ID values.
 */
package app.strings;

/**
 * String resource ID values.
 * */
public abstract class StringIds {
    /**
     * None of these fields is final, so any class can reassign them while the app runs, and every
     * reader then sees the new value.
     */
    public static int stringId01 = 2131886649;
    public static int stringId02 = 2131886650;
    public static int stringId03 = 2131886651;
    public static int stringId04 = 2131886656;
    public static int stringId05 = 2131886657;
    public static int stringId06 = 2131886658;
    public static int stringId07 = 2131886659;
    public static int stringId08 = 2131886660;
    public static int stringId09 = 2131886661;
    public static int stringId10 = 2131886662;
    public static int stringId11 = 2131886663;
    public static int stringId12 = 2131886664;
    public static int stringId13 = 2131886665;
    public static int stringId14 = 2131886724;
    public static int stringId15 = 2131886725;
    public static int stringId16 = 2131886726;
    public static int stringId17 = 2131886727;
    public static int stringId18 = 2131886728;
    public static int stringId19 = 2131886729;
    public static int stringId20 = 2131886730;
    public static int stringId21 = 2131886763;

}
