/*
 * Stores and reads conversion history through HistoryDbHelper, grouping rows by the coordinate
 * format name held in the type column. Each method opens its own database handle, does one
 * operation and closes the handle, so no connection stays open between calls. insert writes an
 * entry stamped with the current time. queryByType rebuilds entries newest first and tags them
 * with the requested type. deleteByType removes every row of one type.
 */
package app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class HistoryManager {

    public final String tag = "HistoryDatabaseMamanager";
    public final HistoryDbHelper dbHelper;

    public HistoryManager(Context context) {
        dbHelper = new HistoryDbHelper(context);
    }

    /**
     * Returns the number of rows removed, which is zero when no row has this type. The type is
     * bound as a parameter and is not pasted into the SQL.
     */
    public int deleteByType(String type){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = dbHelper.typeColumn + " = ?";
        String[] whereArgs = { type };
        int result = db.delete(dbHelper.tableName, whereClause, whereArgs);


        db.close();

        return result;
    }

    /**
     * Returns a raw List of HistoryEntry. Because ids autoincrement, ordering by id descending
     * puts the newest rows first.
     */
    public List queryByType(String type,boolean noLimit){

        List<HistoryEntry> results = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = dbHelper.typeColumn + " = ?";


        String[] selectionArgs = { type };
        // The limit is appended to the order-by string, which query places after ORDER BY. Without
        // noLimit, only the ten newest rows come back.
        Cursor cursor = db.query(
                dbHelper.tableName,
                null,
                selection,
                selectionArgs,
                null,
                null,
               dbHelper.idColumn +" desc"+(noLimit?"":" limit 10"));
        while (cursor.moveToNext()) {
            int itemID = cursor.getColumnIndex(dbHelper.idColumn);
            int itemInput = cursor.getColumnIndex(dbHelper.inputColumn);
            int itemOutput= cursor.getColumnIndex(dbHelper.outputColumn);
            int itemCreateTime= cursor.getColumnIndex(dbHelper.timeColumn);

            int id = cursor.getInt(itemID);
            String input = cursor.getString(itemInput);
            String output = cursor.getString(itemOutput);
            long createTime = cursor.getLong(itemCreateTime);

            HistoryEntry newValue=new HistoryEntry();
            newValue.setId(id);
            newValue.setInput(input);
            newValue.setOutput(output);
            newValue.setCreateTime(createTime);
            // The format comes from the requested type, not from the row. A type that
            // setFormatByName does not match, such as Transform or Elevation, leaves format null.
            newValue.setFormatByName(type);
            results.add(newValue);
        }
        cursor.close();
        db.close();

        return results;

    }

    /**
     * The type is taken from the entry's format name, so format must be set. The entry's
     * createTime is ignored in favour of the time of insertion. Returns the new row id, or -1 if
     * the row was ignored on conflict.
     */
    public long insert(HistoryEntry history) {



        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(dbHelper.typeColumn, history.getFormat().name());
        values.put(dbHelper.inputColumn, history.getInput());
        values.put(dbHelper.outputColumn, history.getOutput());
        values.put(dbHelper.timeColumn,System.currentTimeMillis());

        long newRowId = db.insertWithOnConflict(dbHelper.tableName,null,values,SQLiteDatabase.CONFLICT_IGNORE);

        db.close();

        return newRowId;
    }
}
