/*
 * Forty-two static int constants in one abstract class, which cannot be instantiated and is used
 * only through its static fields. None of the fields is final, so each read fetches the current
 * value at runtime instead of a copy fixed when compiled. Reassigning one therefore affects every
 * reader, and none of them can be used as a switch case label.
 */
package resources;

public abstract class ViewIds
{
    /**
     * Values ascend without repeats through the whole list.
     */
    public static int view7f090032 = 2131296306;
    public static int view7f090033 = 2131296307;
    public static int view7f090034 = 2131296308;
    public static int view7f090037 = 2131296311;
    public static int view7f090038 = 2131296312;
    public static int view7f09003a = 2131296314;
    public static int view7f090045 = 2131296325;
    public static int view7f090048 = 2131296328;
    public static int view7f090049 = 2131296329;
    public static int view7f090055 = 2131296341;
    public static int view7f090088 = 2131296392;
    public static int view7f0900aa = 2131296426;
    public static int view7f0900ab = 2131296427;
    public static int view7f0900b2 = 2131296434;
    public static int view7f0900b3 = 2131296435;
    public static int view7f0900bd = 2131296445;
    public static int view7f0900df = 2131296479;
    public static int view7f090140 = 2131296576;
    public static int view7f0901c1 = 2131296705;
    public static int view7f090209 = 2131296777;
    public static int view7f090239 = 2131296825;
    public static int view7f09023a = 2131296826;
    public static int view7f09023b = 2131296827;
    public static int view7f09023f = 2131296831;
    public static int view7f090240 = 2131296832;
    public static int view7f090241 = 2131296833;

    /**
     * The ascending order continues unbroken from the group above.
     */
    public static int view7f090242 = 2131296834;
    public static int view7f090243 = 2131296835;
    public static int view7f090244 = 2131296836;
    public static int view7f090245 = 2131296837;
    public static int view7f090246 = 2131296838;
    public static int view7f09024d = 2131296845;
    public static int view7f090258 = 2131296856;
    public static int view7f090260 = 2131296864;
    public static int view7f090271 = 2131296881;
    public static int view7f090272 = 2131296882;
    public static int view7f09028c = 2131296908;
    public static int view7f09028d = 2131296909;
    public static int view7f09029a = 2131296922;
    public static int view7f09029b = 2131296923;
    public static int view7f09029c = 2131296924;
    public static int view7f0902a0 = 2131296928;
}
