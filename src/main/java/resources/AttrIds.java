/*
 * Groups forty named int constants in one abstract class, which cannot be instantiated and is read
 * only through the class name. The fields are static but not final, so readers load the current
 * value at runtime instead of a copy inlined when compiled. Any assignment elsewhere changes what
 * every reader sees, and for the same reason none can serve as a switch case label.
 */
package resources;

public abstract class AttrIds
{
    /**
     * Values ascend down the list with no repeats.
     */
    public static int attr7f010002 = 2130968578;
    public static int attr7f010003 = 2130968579;
    public static int attr7f010005 = 2130968581;
    public static int attr7f010009 = 2130968585;
    public static int attr7f01000a = 2130968586;
    public static int attr7f010018 = 2130968600;
    public static int attr7f01001c = 2130968604;
    public static int attr7f01001f = 2130968607;
    public static int attr7f010020 = 2130968608;
    public static int attr7f01002e = 2130968622;
    public static int attr7f01002f = 2130968623;
    public static int attr7f010030 = 2130968624;
    public static int attr7f010044 = 2130968644;
    public static int attr7f01009a = 2130968730;
    public static int attr7f0100ac = 2130968748;
    public static int attr7f0100b7 = 2130968759;
    public static int attr7f0100e9 = 2130968809;
    public static int attr7f0100eb = 2130968811;
    public static int attr7f0100ed = 2130968813;
    public static int attr7f0100ee = 2130968814;
    public static int attr7f0100ef = 2130968815;
    public static int attr7f010121 = 2130968865;
    public static int attr7f010174 = 2130968948;
    public static int attr7f01018d = 2130968973;
    public static int attr7f010191 = 2130968977;
    public static int attr7f010199 = 2130968985;

    /**
     * The ascending order continues unbroken from the group above.
     */
    public static int attr7f010224 = 2130969124;
    public static int attr7f010235 = 2130969141;
    public static int attr7f0102bd = 2130969277;
    public static int attr7f0102be = 2130969278;
    public static int attr7f010360 = 2130969440;
    public static int attr7f01038f = 2130969487;
    public static int attr7f010391 = 2130969489;
    public static int attr7f0103a6 = 2130969510;
    public static int attr7f0103ab = 2130969515;
    public static int attr7f0103db = 2130969563;
    public static int attr7f01040f = 2130969615;
    public static int attr7f01045d = 2130969693;
    public static int attr7f010495 = 2130969749;
    public static int attr7f010496 = 2130969750;
}
