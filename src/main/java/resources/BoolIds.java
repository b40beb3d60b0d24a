/*
 * Holds the portraitOnly bool id, taken from R when the class is first used.
 */
package resources;

/**
 * Static int table of bool resource ids. The fields are not final, so they are not constants.
 */
public abstract class BoolIds
{
    public static int portraitOnly = R.bool.portraitOnly;
}
