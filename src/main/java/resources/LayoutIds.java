/*
 * Twenty static int constants listed in ascending order with no value repeated. None is final, so
 * each is read at runtime, a change here is seen by every reader, and none can be a switch case
 * label.
 */
package resources;

/**
 * Abstract with only static fields, so no instance is ever needed.
 */
public abstract class LayoutIds
{
    public static int layout7f0c0000 = 2131492864;
    public static int layout7f0c0002 = 2131492866;
    public static int layout7f0c0003 = 2131492867;
    public static int layout7f0c0005 = 2131492869;
    public static int layout7f0c000b = 2131492875;
    public static int layout7f0c000c = 2131492876;
    public static int layout7f0c000d = 2131492877;
    public static int layout7f0c000e = 2131492878;
    public static int layout7f0c000f = 2131492879;
    public static int layout7f0c0010 = 2131492880;
    public static int layout7f0c0011 = 2131492881;
    public static int layout7f0c0012 = 2131492882;
    public static int layout7f0c0013 = 2131492883;
    public static int layout7f0c0015 = 2131492885;
    public static int layout7f0c0016 = 2131492886;
    public static int layout7f0c0017 = 2131492887;
    public static int layout7f0c0018 = 2131492888;
    public static int layout7f0c0019 = 2131492889;
    public static int layout7f0c001b = 2131492891;
    public static int layout7f0c00d0 = 2131493072;
}
