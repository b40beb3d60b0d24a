/*
 * Holds the planFeatures array id, taken from R when the class is first used.
 */
package resources;

/**
 * Static int table of array resource ids. The fields are not final, so they are not constants.
 */
public abstract class ArrayIds
{
    public static int planFeatures = R.array.planFeatures;
}
