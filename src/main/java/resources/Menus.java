package resources;

/**
 * Static int table of menu resource ids. The fields are not final, so they are not constants.
 */
public abstract class Menus
{
    public static int menuProjectList = R.menu.menuProjectList;
}
