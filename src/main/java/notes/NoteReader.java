/*
 * Reads saved notes as Waypoint objects from the notes table, and their name/value pairs from the
 * attribute table, using table and column names held by NotesDbHelper. Lists can be fetched whole
 * (newest date first), after a given id, or by text search. getNote and getNotesAfter also attach
 * attributes through getAttributes, while getAllNotes and searchNotes leave them unset.
 */
package notes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.coordinate.Attribute;

import app.model.Waypoint;

import java.util.ArrayList;
import java.util.List;

public class NoteReader 
{
	private final String tag = "RetriveData";
	
//	Method to retrieve all the markers stored in the database
	public List getAllNotes(NotesDbHelper dbHelper)
	{		
		SQLiteDatabase database =  dbHelper.getReadableDatabase();		
		
     	// The projection order fixes the positions read below: 0 id, 1 place name, 2 description,
     	// 3 date, 4 latitude, 5 longitude, 6 elevation.
     	Cursor cursor = database.query(dbHelper.tableNotes, new String[] {dbHelper.columnId, 
     			dbHelper.columnPlacename, dbHelper.columnDescription, dbHelper.columnDate, 
     			dbHelper.columnLatitude, dbHelper.columnLongitude, 
     			dbHelper.columnElevation},	null, null, null, null, 
     			dbHelper.columnDate + " desc");

		List<Waypoint> notes = new ArrayList<>();

		// Save all the returned data into the List variable
		while (cursor.moveToNext())
		{
			int id = cursor.getInt(0);
			String placename = cursor.getString(1);
			String note = cursor.getString(2);
			Long time = cursor.getLong(3);
			double latitude = cursor.getDouble(4);
			double longitude = cursor.getDouble(5);
			double ortho = cursor.getDouble(6);
			Waypoint marker = new Waypoint(id, placename, note, time, latitude, longitude, ortho);
			notes.add(marker);
		}
		cursor.close();

		return notes;
	}
	

	public Waypoint getNote(NotesDbHelper dbHelper, int noteId) 
	{
      SQLiteDatabase database =  dbHelper.getReadableDatabase();
     	
      String[] columns = new String[] {dbHelper.columnPlacename, dbHelper.columnLatitude, 
     			dbHelper.columnLongitude, dbHelper.columnElevation, dbHelper.columnDescription};

      // The id is written into the selection text; the empty group, having and order strings apply
      // no grouping or ordering.
      Cursor cursor = database.query(dbHelper.tableNotes, columns, dbHelper.columnId + " = " + noteId, 
    		  null, "", "", "");
      
      Waypoint wp = new Waypoint();

      // If no row has noteId the cursor has no valid position and the reads below throw, so the id
      // must exist.
      cursor.moveToLast();

      // Positions follow the columns array: name, latitude, longitude, elevation, description. The
      // date column is not read here.
      wp.setName(cursor.getString(0));
      wp.setLatitude(cursor.getDouble(1));
      wp.setLongitude(cursor.getDouble(2));
      wp.setElevation(cursor.getDouble(3));
      wp.setDescription(cursor.getString(4));

      wp.setId(noteId);

      wp.setAttributes(getAttributes(dbHelper, noteId));
      
      return wp;
	}

	List<Attribute> getAttributes(NotesDbHelper dbHelper, int noteId)
	{
		SQLiteDatabase database =  dbHelper.getReadableDatabase();

		// Attribute rows are linked to a note only through note_id, and the id is bound as a
		// parameter.
		Cursor cursor = database.query( dbHelper.tableAttributes, null, dbHelper.columnNoteId
						+ " = ?",
				new String[]{String.valueOf(noteId)},
				null,
				null,
				null);

		List<Attribute> attrs = new ArrayList<>();

		// Save all the returned data into the List variable
		while (cursor.moveToNext())
		{
			// Columns are found by name because the query selects all columns.
			String attribute = cursor.getString(cursor.getColumnIndex(dbHelper.columnAttribute));
			String value = cursor.getString(cursor.getColumnIndex(dbHelper.columnValue));

			// Rows come back in no requested order.
			attrs.add(new Attribute(attribute, value));
		}

		cursor.close();

		return attrs;
	}

	public List getNotesAfter(NotesDbHelper dbHelper, String id)
	{
		SQLiteDatabase database =  dbHelper.getReadableDatabase();

		// Returns notes with an id greater than the given one, in ascending order: id "5" yields
		// notes 6, 7 and so on.
		Cursor cursor = database.
				query(dbHelper.tableNotes, new String[] {dbHelper.columnId,
						dbHelper.columnPlacename, dbHelper.columnDescription, dbHelper.columnDate,
						dbHelper.columnLatitude, dbHelper.columnLongitude,
						dbHelper.columnElevation},	dbHelper.columnId
								+ " > ?",
						new String[]{id}, null, null,
						dbHelper.columnId + " asc");

		List<Waypoint> notes = new ArrayList<>();

		// Save all the returned data into the List variable
		while (cursor.moveToNext())
		{
			int noteId = cursor.getInt(0);
			String placename = cursor.getString(1);
			String note = cursor.getString(2);
			Long time = cursor.getLong(3);
			double latitude = cursor.getDouble(4);
			double longitude = cursor.getDouble(5);
			double ortho = cursor.getDouble(6);
			Waypoint marker = new Waypoint(noteId, placename, note, time, latitude, longitude, ortho);

            // One extra attribute query runs for each note.
            marker.setAttributes(getAttributes(dbHelper, noteId));

			notes.add(marker);
		}

		return notes;
	}

	public List searchNotes(NotesDbHelper dbHelper, String s) 
	{    	  	      
	      SQLiteDatabase db = dbHelper.getReadableDatabase();
	      
	    //construct query
	      String query = "select * from " + dbHelper.tableNotes + " where " +
	     			dbHelper.columnPlacename + " like ? or " + dbHelper.columnDescription
	     			+ " like ? order by " + dbHelper.columnId + " asc";

	      // Wraps the text for a substring match, so "lake" matches "Blue Lake Trail". SQLite's
	      // LIKE ignores ASCII case, and any % or _ in the text acts as a wildcard.
	      String pattern = "%" + s + "%";
	      
	      List<Waypoint> notes = new ArrayList<>();
	             
	      Cursor cursor = db.rawQuery(query, new String[]{pattern, pattern});
	      
	      // Save all the returned data into the List variable
	      while (cursor.moveToNext())
		  {   	    	  
	     		  // With select * the column positions are unknown, so each one is looked up by
	     		  // name.
	     		  int idIndex=cursor.getColumnIndex(dbHelper.columnId);
	     		  int placenameIndex=cursor.getColumnIndex(dbHelper.columnPlacename);
	     		  int descIndex=cursor.getColumnIndex(dbHelper.columnDescription);
	     		  int dateIndex=cursor.getColumnIndex(dbHelper.columnDate);
	     		  int latIndex=cursor.getColumnIndex(dbHelper.columnLatitude);
	     		  int lonIndex=cursor.getColumnIndex(dbHelper.columnLongitude);
	     		  int elevationIndex=cursor.getColumnIndex(dbHelper.columnElevation);
	     		           
	     		  int id = cursor.getInt(idIndex);
	     		  String placename = cursor.getString(placenameIndex);
	     		  String note = cursor.getString(descIndex);
	     		  Long time = cursor.getLong(dateIndex);
	     		  double latitude = cursor.getDouble(latIndex);
	     		  double longitude = cursor.getDouble(lonIndex);        
	     		  double ortho = cursor.getDouble(elevationIndex);          
	     
	     		  Waypoint marker = new Waypoint(id, placename, note, time, latitude, longitude, ortho);
	     		           
	     		  notes.add(marker);
		  }
	      
	      return notes;
	}
}
