package notes;

import android.database.sqlite.SQLiteDatabase;

public abstract class NoteDeleter
{

	/**
	 * deletes the data from the database
	 * 
	 * @param dbHelper
	 * 			 the used helper
	 * @param noteId
	 * 			 the id of the note to delete
	 * 
	 * @return the number of deleted rows, or -1 on error
	 */
	public static long deleteNote(NotesDbHelper dbHelper, int noteId)
	{
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		int deletionResult = 0;

		try
		{
			// Removes only the note row. Attribute rows in eavtable with this note_id are left in
			// place.
			deletionResult = database.delete(dbHelper.tableNotes, dbHelper.columnId +
					" = \"" + noteId + "\"", null);
		}
		catch (Exception e)
		{
			return -1;
		}

		return deletionResult;
	}

}
