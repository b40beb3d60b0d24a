package app.geo.convert;

import java.util.Hashtable;
import java.util.Map;

public class GridLetterTable {

    public final Map columnLetters = new Hashtable();
    public final Map rowLetters = new Hashtable();
    public final String[] columnLetterSet = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    public final String[] rowLetterSet = new String[] { "V", "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V" };


    public GridLetterTable() {
        columnLetters.put(1, "A"); columnLetters.put(2, "B"); columnLetters.put(3, "C");
        columnLetters.put(4, "D"); columnLetters.put(5, "E"); columnLetters.put(6, "F");
        columnLetters.put(7, "G"); columnLetters.put(8, "H"); columnLetters.put(9, "J");
        columnLetters.put(10, "K"); columnLetters.put(11, "L"); columnLetters.put(12, "M");
        columnLetters.put(13, "N"); columnLetters.put(14, "P"); columnLetters.put(15, "Q");
        columnLetters.put(16, "R"); columnLetters.put(17, "S"); columnLetters.put(18, "T");
        columnLetters.put(19, "U"); columnLetters.put(20, "V"); columnLetters.put(21, "W");
        columnLetters.put(22, "X"); columnLetters.put(23, "Y"); columnLetters.put(24, "Z");

        rowLetters.put(0, "V"); rowLetters.put(1, "A");
        rowLetters.put(2, "B"); rowLetters.put(3, "C"); rowLetters.put(4, "D");
        rowLetters.put(5, "E"); rowLetters.put(6, "F"); rowLetters.put(7, "G");
        rowLetters.put(8, "H"); rowLetters.put(9, "J"); rowLetters.put(10, "K");
        rowLetters.put(11, "L"); rowLetters.put(12, "M"); rowLetters.put(13, "N");
        rowLetters.put(14, "P"); rowLetters.put(15, "Q"); rowLetters.put(16, "R");
        rowLetters.put(17, "S"); rowLetters.put(18, "T"); rowLetters.put(19, "U");
        rowLetters.put(20, "V");
    }

    public String getColumnLetter(int zone, double easting) {
        // 100 km block index of the easting
        double eastingBlock = (double)(int)(easting / 100000);
        // Each zone in a group of three starts its columns 8 letters further on. Zone 31 with
        // easting 448251 has block 4 and position 1 + 3 = 4, which is D. Easting blocks 1 to 8
        // keep the position within 1 to 24.
        double columnPos = (double)(((zone - 1) % 3 * 8) + 1) + (eastingBlock - 1);
        columnPos = (double) Math.floor(columnPos);
        return (String) columnLetters.get(((int) columnPos));
    }

    public String getRowLetter(int zone, double northing) {
        // Even zones shift the row by 5. Zone 31 with northing 5411932 gives 1 + 54 = 55, and 55
        // mod 20 is 15, which is Q.
        double step = (double)(((zone - 1) % 2 * 5) + 1);
        double intNorthing = (double)(int)(northing / 100000);
        double sum = step + intNorthing;
        sum = (double) Math.floor(sum);
        double rowPos = sum % 20;
        // Java's % keeps the sign of a negative sum, so adding 20 brings the position back into 0
        // to 19.
        if (rowPos < 0) {
            rowPos = 20 + rowPos;
        }
        rowPos = (double) Math.floor(rowPos);
        return (String) rowLetters.get(((int) rowPos));
    }
}
