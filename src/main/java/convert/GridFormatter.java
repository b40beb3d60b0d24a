/*
 * Maps a latitude to its UTM band letter from a twenty-letter table.
 */
package convert;

/**
 * UTM latitude band letters: 8 degree bands from C at 80 S to X, which covers 72 N to 84 N.
 */
public class GridFormatter {

    public static final String bandLetters = "CDEFGHJKLMNPQRSTUVWX";

    /**
     * The band letter of a latitude, or "Z" outside 80 S to 84 N, where UTM is not defined.
     */
    public String bandLetter(double latitude) {
        if (latitude < -80 || latitude > 84) {
            return "Z";
        }
        // The range is 164 degrees, so 84 gives floor(164 / 8) = 20, clamped to 19 (X); 72 also
        // gives 19, so X is 12 degrees tall.
        int index = Math.min((int) Math.floor((latitude + 80) / 8), bandLetters.length() - 1);
        return String.valueOf(bandLetters.charAt(index));
    }
}
