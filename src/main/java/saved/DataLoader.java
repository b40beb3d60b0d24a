/*
 * Keeps named text items in a one-table SQLite database with an opened flag per row. add inserts
 * an item only once per name, and load returns all items newest first for SavedAdapter. openItem
 * sets the flag and shows the text in a dialog. isActive counts all rows or the unopened ones, so
 * the caller can choose between showing and highlighting the icon. Every method opens the database
 * through the helper. isActive and stop close it, and the next call opens it again.
 */
package saved;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Store of the items listed behind the home screen's status icon (SavedItemsFragment): name and
 * text pairs, each marked once it has been opened. The icon shows while the store holds items and
 * is highlighted while some are unopened. The items are the messages that PushClient receives.
 */
public class DataLoader extends SQLiteOpenHelper {
    /**
     * The opened column holds 0 or 1; new rows get 0 from the column default.
     */
    final String tableItems = "saved_items";
    final String columnName = "name";
    final String columnValue = "value";
    final String columnOpened = "opened";

    private final Context context;

    public DataLoader(Context context) {
        // The database file name is "SavedItems" and the schema version is 1.
        super(context, "SavedItems", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id records insertion order, which load sorts on to put the newest
        // first.
        db.execSQL("CREATE TABLE " + tableItems + " ( _id integer primary key autoincrement, " +
                columnName + " TEXT, " +
                columnValue + " TEXT, " +
                columnOpened + " integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * false asks whether any item is stored, true whether an unopened one is.
     */
    public boolean isActive(boolean highlighted) {
        // The count is taken and then the helper is closed; a later call reopens it.
        SQLiteDatabase db = getReadableDatabase();
        long count = highlighted
                ? DatabaseUtils.queryNumEntries(db, tableItems, columnOpened + " = ?", new String[]{"0"})
                : DatabaseUtils.queryNumEntries(db, tableItems);
        close();
        return count > 0;
    }

    /**
     * Stores an unopened item unless one with that name is stored already; true when added.
     */
    public boolean add(String name, String value) {
        SQLiteDatabase db = getWritableDatabase();
        // Names are unique only because of this check, since the schema has no constraint. A
        // duplicate name returns false and leaves the stored text unchanged.
        if (DatabaseUtils.queryNumEntries(db, tableItems, columnName + " = ?", new String[]{name}) > 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(columnName, name);
        values.put(columnValue, value);
        // opened is not set, so the row starts unopened and makes isActive(true) return true.
        db.insert(tableItems, null, values);
        return true;
    }

    /**
     * Newest first.
     */
    public List<SavedItem> load() {
        List<SavedItem> items = new ArrayList<>();
        // Reads only name and value; the opened flag is not loaded into SavedItem.
        Cursor cursor = getReadableDatabase().query(tableItems, new String[]{columnName, columnValue},
                null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            items.add(new SavedItem(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return items;
    }

    /**
     * Marks the item opened and shows its text.
     */
    public void openItem(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(columnOpened, 1);
        // Matches by name, which add keeps unique, so one row changes; the value argument is only
        // shown, never stored.
        getWritableDatabase().update(tableItems, values, columnName + " = ?", new String[]{name});

        // Shown with the context given to the constructor, with a single OK button that just
        // closes it.
        new AlertDialog.Builder(context)
                .setTitle(name)
                .setMessage(value)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Closes the helper; a later call opens it again.
     */
    public void stop() {
        close();
    }
}
