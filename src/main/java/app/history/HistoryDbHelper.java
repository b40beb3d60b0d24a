/*
 * Creates the SQLite schema for the conversion history: one table with an autoincrement id plus
 * type, input, output and creation time columns, and an index on the id. onUpgrade does nothing,
 * so raising the version number leaves an existing table unchanged.
 */
package app.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class HistoryDbHelper extends SQLiteOpenHelper {


    public HistoryDbHelper(Context context) {
        super(context, "hist.db", null, 1);
    }

    /**
     * Table and column names are instance fields that HistoryManager reads to build its queries,
     * so a rename here changes the SQL on both sides.
     */
    public final String tableName = "history_table";
    public final String idColumn = "_id";
    public final String typeColumn = "type";
    public final String inputColumn = "input";
    public final String outputColumn = "output";
    public final String timeColumn = "create_time";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Locale.ENGLISH keeps the generated SQL the same whatever the device locale is.
        String query = String.format(Locale.ENGLISH, "create table if not exists %s (%s integer primary key autoincrement, %s text, %s text, %s text, %s timestamp)",
                tableName, idColumn, typeColumn, inputColumn, outputColumn,timeColumn);
        db.execSQL(query);
        // This statement has no "if not exists", so it depends on onCreate running only when the
        // database file is first created.
        query = String.format("create index sub_id_index on %s (%s)", tableName, idColumn);
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }



}
