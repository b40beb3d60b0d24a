/*
 * Holds one public, non-final static int resource ID value.
 */
package app.ids;

public abstract class ResourceIds {
    public static int resourceId = 2131297005;
}
