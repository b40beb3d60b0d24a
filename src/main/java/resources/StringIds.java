/*
 * Five static int constants in ascending order, read at runtime since none is final.
 */
package resources;

public abstract class StringIds
{
    public static int string7f130004 = 2131951620;
    public static int string7f1300d9 = 2131951833;
    public static int string7f130234 = 2131952180;
    public static int string7f130240 = 2131952192;
    public static int string7f130241 = 2131952193;
}
