/*
 * Holds three layout ids taken from R when the class initialises. Any code may reassign them, and
 * readers get the current value.
 */
package resources;

/**
 * Static int table of layout resource ids. The fields are not final, so they are not constants.
 */
public abstract class Layouts
{
    public static int activityProjectList = R.layout.activityProjectList;
    public static int csvImportDialog = R.layout.csvImportDialog;
    public static int dialogSaveProject = R.layout.dialogSaveProject;
}
