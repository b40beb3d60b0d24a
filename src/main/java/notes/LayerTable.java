/*
 * Builds and fills a table whose columns are set at run time, in the database opened by
 * TempDbHelper. setColumnTypes must be called before createTable, which turns each
 * name-to-FieldType entry into a column after an autoincrement _id. insertEntry then writes a
 * Waypoint either into fixed name, description, elevation, lat and lon columns or into columns
 * driven by its attributes. getValue reads one cell back by row id.
 */
package notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.coordinate.Attribute;
import app.prefs.AppLog;
import app.prefs.FieldType;

import app.model.Waypoint;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LayerTable
{
	private final TempDbHelper helper;
	private final String tableName;
    /**
     * Chooses the insertEntry branch: true writes the fixed Waypoint fields, false writes its
     * attributes.
     */
    private boolean hasFixedColumns;

    public void setColumnTypes(LinkedHashMap columnTypes) {
        this.columnTypes = columnTypes;
    }

    /**
     * Maps column name to FieldType in insertion order. The enum constant's name becomes the SQL
     * type, and DOUBLE values are parsed as numbers on insert.
     */
    private LinkedHashMap columnTypes;

    /**
     * Set by createTable: true when the create statement ran, false when it threw.
     */
    private boolean created;


	private final String columnId = "_id";
    private final String columnElevation = "elevation";
	private final String columnName = "name";
	private final String columnDescription = "description";

	private final String logTag = "LayerDatabaseMamanager";


	public LayerTable(Context context, String tableName, String[] colsName)
	{
		helper = new TempDbHelper (context, tableName, colsName);

		this.tableName = tableName;

        columnNames = colsName;
	}

	/**
	 * creates a new table
	 */
	public void createTable()
	{
		SQLiteDatabase db = getWritableDb();

		StringBuilder stringBuilder = new StringBuilder ();

		int columnCount = columnNames.length;

		stringBuilder.append ("create table if not exists ").append (tableName).append (" (")
				.append (columnId).append (" integer primary key autoincrement, ");

		Iterator it = columnTypes.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();

			String name = (String) entry.getKey();

			// Example: an entry depth → DOUBLE appends "depth DOUBLE, ".
			String dataType  = ((FieldType) entry.getValue()).name();

            stringBuilder.append(name).append(" ").append(dataType).
                    append(", ");
		}

		// Cuts the trailing ", " so the statement ends "depth DOUBLE);". The check counts
		// columnNames, so its length and the number of columnTypes entries must agree.
		if (columnCount > 0)
			stringBuilder.setLength(stringBuilder.length() - 2);


		String sql = stringBuilder.append (");").toString ();

		try
		{			
			db.execSQL(sql);

			setCreated(true);
		}
		catch (SQLException e)
		{
			setCreated(false);

            AppLog.logError("_create_table", e.getMessage());
		}

		db.close();
	}

	/**
	 * Drops an already existing table
	 * 
	 * @param displayName the display name of the table to be dropped
	 */
	public void dropTable(String displayName)
	{
		SQLiteDatabase db = getWritableDb();

		try
		{
			// Drops the named table, which need not be this instance's tableName.
			db.execSQL("drop table if exists " + displayName);
		}
		catch (SQLException e)
		{
            AppLog.logError("dt_err", e.getMessage());
		}

		db.close();
	}

	public String getValue(int index, int id)
	{
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor c = db.query(tableName, null, columnId + " = " + id, null, "", "", "");

		String result = null;

		// Null is returned when no row has the id; index picks the column from columnNames.
		if (c.moveToLast())
		{
            result = c.getString(c.getColumnIndex(columnNames[index]));

		}

		c.close();

		return result;
	}


	/**
	 * 
	 * @return The writable database
	 */
	public SQLiteDatabase getWritableDb()
	{
		return helper.getWritableDatabase();
	}

	public long insertEntry(Waypoint wp, SQLiteDatabase db, boolean fixedCol)
	{
		try
		{
			ContentValues initialValues = new ContentValues();

			// Fixed mode expects lat and lon columns besides the named ones.
			if(hasFixedColumns)
			{
                    initialValues.put(columnName, wp.getName());

                    initialValues.put(columnDescription, wp.getDescription());

                    initialValues.put(columnElevation, wp.getElevation());

                    initialValues.put("lat", wp.getLatitude());
                    initialValues.put("lon", wp.getLongitude());
            }
            else
            {
                // Attributes are taken by position, one for each entry in columnNames, but each
                // value goes into the column named by the attribute itself.
                for (int i = 0; i < columnNames.length; i++) {
                    Attribute attribute = wp.getAttributes().get(i);

                    String columnName = attribute.getName();

                    String val = attribute.getValue();

                    FieldType type = (FieldType) columnTypes.get(columnName);

                    if (type == FieldType.DOUBLE)
                        initialValues.put (columnName, Double.parseDouble(val));
                    else
                        initialValues.put (columnName, val);
                }
            }

			// Rows that hit a constraint are skipped rather than failing. Any exception, such as a
			// non-numeric DOUBLE value or too few attributes, is logged and -1 is returned.
			return db.insertWithOnConflict(tableName, null, initialValues,
			SQLiteDatabase.CONFLICT_IGNORE);

		}
		catch (Exception e)
		{
            AppLog.logError("__data_wp", e.getMessage());
		}

		return -1;
	}

    private String[] columnNames;

	public boolean isCreated() {
		return created;
	}

	public void setColumnNames(String[] columnNames)
	{
        this.columnNames = columnNames;
    }

    public void setFixedColumns(boolean fixedColumns) {
        this.hasFixedColumns = fixedColumns;
    }

	public void setCreated(boolean created) {
		this.created = created;
	}
}
