/*
 * Looks up terrain height in a binary grid file shipped as a raw resource. extractDataFile copies
 * the file into app storage once. openFile opens it for random access, and getElevation turns a
 * latitude/longitude into a byte offset and reads a two-byte value there. The open
 * RandomAccessFile and the last offset/value pair are shared state, so openFile must run before
 * any lookup. close releases the handle, and while no file is open getElevation returns 0.
 */
package elevation;

import android.app.Activity;

import app.prefs.AppLog;

import app.resources.Arrays;

import assets.DocumentWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ElevationReader extends Activity
{
    private final String dataDir;
    private final String dataFilePath;
    private final String fileName = "data";

    private final Activity activity;

    private RandomAccessFile file;
    /**
     * Starts at -1, which no even byte offset can equal, so the first lookup always reads from the
     * file.
     */
    private int lastIndex = -1;
    /**
     * Raw value of the cell at lastIndex, in hundredths. It is returned again when the same cell
     * is asked for, or when a read fails.
     */
    private short value = 0;

    public ElevationReader (Activity activity)
    {
        this.activity = activity;

        dataDir = activity.getFilesDir() + "/data/";
        dataFilePath = dataDir + fileName;
    }

    /**
     * Extracts the elevation data file from raw resources if it does not exist yet.
     * 
     * @return 	True if the file was extracted, false otherwise
     */
    public boolean extractDataFile()
    {
        File dataFile = new File(dataFilePath);

        // An existing file is left alone and reported as false, the same result as a failed copy.
        // The return value therefore only tells whether a copy happened in this call.
        if(!dataFile.exists())
        {
            File dataDir = new File(this.dataDir);

            if (!dataDir.exists())
            {
	    	    dataDir.mkdirs();
            }

            try
            {
		        BufferedInputStream input =
		        		new BufferedInputStream(activity.getResources().openRawResource(Arrays.elevationData));
		        BufferedOutputStream output =
		        		new BufferedOutputStream(new FileOutputStream(dataFilePath));
		    
		        DocumentWriter.copy(input, output);
		        
		        return true;
	        }
	        catch(FileNotFoundException e)
	        {
                AppLog.logError("_err1", e.getMessage());
	            return false;
	        }
	        catch(IOException e)
	        {
                AppLog.logError("_err2", e.getMessage());
	            return false;
	        }
        }

        return false;
    }

    /**
     * Returns the elevation.
     *
     * @param lat
     * 		The Latitude
     * @param lon
     * 		The Longitude
     * @return
     * 		The Elevation
     *
     */
    public float getElevation(double lat, double lon)
    {

        if(!isOpen())
            return 0;

        // Rows run from north to south in quarter-degree steps: lat 45.1 gives floor(44.9 * 4) =
        // row 179.
        int row = (int) Math.floor((90 - lat)*4);

        // Longitudes are shifted into 0..360 so that columns count eastward from 0°: -73.5 becomes
        // 286.5.
        if(lon < 0)
            lon += 360;

        // 286.5 * 4 = 1146 is the quarter-degree column.
        int column = (int) Math.floor(lon*4);

        // There are 1440 cells per row (360 * 4) and 2 bytes per cell: (179 * 1440 + 1146) * 2 =
        // 517812.
        int index = (row*1440 + column) * 2;

        try
        {
            // Skips the seek and read when the cell is the same as on the previous call.
            if(index != lastIndex)
            {
                file.seek(index);
                value = readShort();
                lastIndex = index;
            }
        }
        catch (IOException e)
        { }

        // Stored values are hundredths, so a raw 500 yields 5.0. After an IOException the
        // previously cached value comes back.
        return (float) value/100;
    }

    public void close()
    {
        try
        {
            if(file != null)
                file.close();
        }
        catch (IOException e)
        { }
        // Cleared even if close throws, so isOpen reports false afterwards.
        file = null;
    }

    public boolean isOpen()
    {
        return file != null;
    }

    /**
     * Reads a big-endian 16-bit value at the current file position.
     */
    private short readShort()
            throws IOException
    {

        byte[] buffer = new byte[2];

        file.read(buffer);

        // Java bytes are signed; adding 256 turns 0xF4 (-12) into 244 before the bytes are
        // combined.
        int out = buffer[0];

        if (out < 0)
            out += 256;

        // High byte first: 0x01 then 0xF4 gives 256 + 244 = 500.
        out <<= 8;

        int low = buffer[1];

        if (low < 0)
            low += 256;

        out += low;

        // The cast keeps the low 16 bits, so a high byte of 0x80 or more yields a negative value.
        return (short) out;
    }

    /**
     * Opens the data file for reading, extracting it first when it is missing.
     */
    public void openFile()
    {
        File dataFile = new File(dataFilePath);

        if(!dataFile.exists())
            extractDataFile();

        try {
            // If opening fails, the field keeps its previous value (null on first use). isOpen
            // then returns false and getElevation returns 0.
            file = new RandomAccessFile(dataFile, "r");
        } catch (FileNotFoundException e) {
        }
    }
}
