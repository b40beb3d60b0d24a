/*
 * Opens the notes database at schema version 3 and holds the table and column names shared by the
 * reader, writer and deleter classes. On first creation it makes the notes table, an index on
 * place name and the attribute table.
 */
package notes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotesDbHelper extends SQLiteOpenHelper
{
	final String tableNotes = "gnotes";
	final String tableAttributes = "eavtable";
	
	final String columnId = "_id";
	final String columnPlacename = "placename";
	final String columnDescription = "description";
	final String columnLatitude = "latitude";
	final String columnLongitude = "longitude";
	final String columnElevation = "elevation";
	final String columnDate = "date";
	final String columnNoteId = "note_id";
	final String columnAttribute = "attribute";
	final String columnValue = "value";
	
	public NotesDbHelper(Context context)
	{
		super(context, "NotesDb", null, 3);
	}

	public void onCreate(SQLiteDatabase db) 
	{
		 // The date column is TEXT even though the writers store millisecond counts in it.
		 String sql = "CREATE TABLE " + tableNotes + " ( _id integer primary key autoincrement, " + 
				 columnPlacename + " TEXT, " + 
				 columnDescription + " TEXT ," +
				 columnLatitude + " double, " +
				 columnLongitude + " double ," + 
				 columnElevation + " double " + 
				 "    , date" + 
				 " TEXT); ";

		 db.execSQL(sql);

		 db.execSQL("create index sync_index on " + tableNotes + " (" + columnPlacename + ")");

		 createAttributeTable(db);
	}

	
	private void createAttributeTable(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE IF NOT EXISTS " + tableAttributes + 
		" ( _id integer primary key autoincrement, " + columnNoteId + 
		" integer, " + columnAttribute + " TEXT ," +
		 columnValue + " TEXT); ";

		 db.execSQL(sql);
	}
	 
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) 
	{
		// An upgrade only adds the attribute table if it is absent; the notes table is kept as it
		// is.
		if(newV > oldV)
		{
			createAttributeTable(db);
		}
	}
}
