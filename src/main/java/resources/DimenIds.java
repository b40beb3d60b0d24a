/*
 * Thirteen static int constants in ascending, non-repeating order; none is final, so each is read
 * at runtime rather than inlined.
 */
package resources;

/**
 * Abstract with only static members, so no instance is needed.
 */
public abstract class DimenIds
{
    public static int dimen7f070016 = 2131165206;
    public static int dimen7f070017 = 2131165207;
    public static int dimen7f070029 = 2131165225;
    public static int dimen7f07002a = 2131165226;
    public static int dimen7f070036 = 2131165238;
    public static int dimen7f070037 = 2131165239;
    public static int dimen7f07003b = 2131165243;
    public static int dimen7f07003c = 2131165244;
    public static int dimen7f07003d = 2131165245;
    public static int dimen7f070333 = 2131166003;
    public static int dimen7f070334 = 2131166004;
    public static int dimen7f070336 = 2131166006;
    public static int dimen7f070337 = 2131166007;
}
