package app.history;

import java.io.Serializable;

/**
 * Значение истории ввода\вывода.
 */
public class HistoryEntry implements Serializable {
    public int id;
    public String input;
    public String output;
    public HistoryEntry.CoordinateFormat format;
    public long createTime;

    /**
     * Constructor
     */
    public HistoryEntry() {
    }

    /**
     * Leaves output null and id and createTime at 0.
     */
    public HistoryEntry(String input, HistoryEntry.CoordinateFormat format) {
        super();
        setInput(input);
        setFormat(format);
    }

    /**
     * Gets create date and time.
     * @return Create date and time in milliseconds.
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * Gets formatted input text.
     * @return Formatted input text.
     */
    public String getFormattedText() {
        String inputText = getInput();
        // A null format throws here. Formats other than Degrees, DDM and DMS return the input
        // unchanged.
        switch (format) {
            case Degrees:
            case DDM:
            case DMS: {
                // The input must contain a comma: "12.5,30.1" becomes "Lat: 12.5 Lon: 30.1".
                // Without a comma, aInput[1] throws, and any parts after the second are dropped.
                String[] aInput = inputText.split(",");
                inputText = "Lat: " + aInput[0] + " Lon: " + aInput[1];
                break;
            }
        }
        return inputText;
    }

    /**
     * Get original input.
     * @return Original input string.
     */
    public String getInput() {
        return input;
    }

    /**
     * Get conversion output.
     * @return Result of conversion.
     */
    public String getOutput() {
        return output;
    }

    /**
     * Get format of coordinates.
     * @return Format of coordinates.
     */
    public HistoryEntry.CoordinateFormat getFormat() {
        return format;
    }

    /**
     * Set create date and time.
     * @param createTime Date and time in milliseconds.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Sets id.
     * @param id Entry ID.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Set original input.
     * @param input Original input text.
     */
    public void setInput(String input) {
        this.input = input;
    }

    /**
     * Set conversion output.
     * @param output Result of conversion.
     */
    public void setOutput(String output) {
        this.output = output;
    }

    /**
     * Set format of coordinates.
     * @param format Format of coordinates.
     */
    public void setFormat(HistoryEntry.CoordinateFormat format) {
        this.format = format;
    }

    /**
     * Set format of coordinates by format name.
     * @param formatName Format name (case sensitive).
     */
    public void setFormatByName(String formatName) {
        // Matches constant names exactly and case-sensitively. Transform, Elevation and unknown
        // names leave the format unchanged, and a null name throws.
        if (formatName.contentEquals(HistoryEntry.CoordinateFormat.Degrees.name())) {
            setFormat(HistoryEntry.CoordinateFormat.Degrees);
        } else if (formatName.contentEquals(HistoryEntry.CoordinateFormat.DMS.name())) {
            setFormat(HistoryEntry.CoordinateFormat.DMS);
        } else if (formatName.contentEquals(HistoryEntry.CoordinateFormat.DDM.name())) {
            setFormat(HistoryEntry.CoordinateFormat.DDM);
        } else if (formatName.contentEquals(HistoryEntry.CoordinateFormat.UTM.name())) {
            setFormat(HistoryEntry.CoordinateFormat.UTM);
        } else if (formatName.contentEquals(HistoryEntry.CoordinateFormat.MGRS.name())) {
            setFormat(HistoryEntry.CoordinateFormat.MGRS);
        }
    }

    /**
     * All supported formats.
     */
    public enum CoordinateFormat {
        /**
         * Decimal degrees
         */
        Degrees,

        /**
         * Degrees, minutes and seconds
         */
        DMS,

        /**
         * Degrees and decimal minutes
         */
        DDM,

        /**
         * Universal Transverse Mercator
         */
        UTM,

        /**
         * Military Grid Reference System
         */
        MGRS,

        Transform,

        Elevation;

        /**
         * Returns a new array in declaration order on each call, so callers may modify it.
         */
        public static HistoryEntry.CoordinateFormat[] allValues() {
            return new HistoryEntry.CoordinateFormat[]{Degrees, DMS, DDM, UTM, MGRS, Transform, Elevation};
        }
    }
}
