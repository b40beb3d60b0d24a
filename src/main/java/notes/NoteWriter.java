/*
 * Writes notes and their attributes through NotesDbHelper. insertNote and updateNote store a
 * Waypoint's name, description, position, elevation and date in the notes table, and
 * saveAttributes replaces the attribute rows tied to one note id.
 */
package notes;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.coordinate.Attribute;

import app.model.Waypoint;

import java.util.Calendar;
import java.util.List;

public class NoteWriter
{
	 private final String tag = "StoreData";

	 private final NoteReader reader;

	public NoteWriter()
	{
		reader = new NoteReader();
	}

	public long saveAttributes(NotesDbHelper dbHelper, int noteId,
							   List<Attribute> attributes)
	{
		SQLiteDatabase mDB = dbHelper.getWritableDatabase();
		SQLiteDatabase readableDb = dbHelper.getReadableDatabase();

		// Existing rows for the note are deleted first, so the given list replaces them. A null or
		// empty list just clears them.
		readableDb.delete(dbHelper.tableAttributes, dbHelper.columnNoteId
						+ " = ?",
				new String[]{String.valueOf(noteId)});

		if(attributes != null && !attributes.isEmpty())
		{
			for(Attribute attribute: attributes)
			{
				ContentValues values = new ContentValues();

				values.put(dbHelper.columnNoteId, noteId);

                values.put(dbHelper.columnAttribute, attribute.getName());
                values.put(dbHelper.columnValue, attribute.getValue());

				mDB.insert(dbHelper.tableAttributes, null, values);
			}
		}

		// Always 0, whatever the inserts did.
		return 0;
	}
	
	//add a new note to the database
	public long insertNote(NotesDbHelper dbHelper, Waypoint wp) 
	{   		
         ContentValues cv=new ContentValues();	         
         SQLiteDatabase mDB = dbHelper.getWritableDatabase();
        
         //supply the values
         cv.put(dbHelper.columnPlacename, wp.getName());
         cv.put(dbHelper.columnDescription, wp.getDescription());
         cv.put(dbHelper.columnLatitude, wp.getLatitude());
         cv.put(dbHelper.columnLongitude, wp.getLongitude());
         cv.put(dbHelper.columnElevation, wp.getElevation());

		// A missing date is filled with the current time in milliseconds, stored as text.
		if(wp.getDate() == null)
			cv.put(dbHelper.columnDate, String.valueOf(Calendar.getInstance().getTimeInMillis()));
		else
			cv.put(dbHelper.columnDate, String.valueOf(wp.getDate()));

         // Returns the new row id, which can be passed as noteId to saveAttributes.
         return mDB.insert(dbHelper.tableNotes, null, cv);	           
	}

	//update an existing note in the database
	public long updateNote(NotesDbHelper dbHelper, Waypoint wp)
	{
		ContentValues cv=new ContentValues();
		SQLiteDatabase mDB = dbHelper.getWritableDatabase();

		//supply the values
		cv.put(dbHelper.columnPlacename, wp.getName());
		cv.put(dbHelper.columnDescription, wp.getDescription());
		cv.put(dbHelper.columnLatitude, wp.getLatitude());
		cv.put(dbHelper.columnLongitude, wp.getLongitude());
		cv.put(dbHelper.columnElevation, wp.getElevation());

		// Updating a waypoint without a date overwrites the stored date with the current time.
		if(wp.getDate() == null)
			cv.put(dbHelper.columnDate, String.valueOf(Calendar.getInstance().getTimeInMillis()));
		else
			cv.put(dbHelper.columnDate, String.valueOf(wp.getDate()));

		// Returns the number of rows changed, which is 0 when no note has wp's id.
		return mDB.update(dbHelper.tableNotes, cv,
				dbHelper.columnId + " = \"" + wp.getId() + "\"",
				null);
	}
}
