/*
 * Opens the "tempDb2" database at version 1 with no schema of its own, so tables in it exist only
 * after LayerTable.createTable has made them.
 */
package notes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TempDbHelper extends SQLiteOpenHelper
{
    private final String tableName;
    private final String[] columns;

    public TempDbHelper(Context context, String tableN, String[] cols) 
    {
        super(context, "tempDb2", null, 1);
        
        tableName = tableN;
        columns = cols;
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
       
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        
    }
    
}
