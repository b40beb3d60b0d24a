/*
 * Holds one line and a delimiter. split walks the line once, tracking whether it is inside quotes,
 * and stores the fields that getFields then returns, so split must run first. normalizeHeaders is
 * a separate static helper that cleans the names of a header row.
 */
package app.csv;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of delimited text into fields. A field in double quotes may hold the delimiter,
 * and a doubled quote inside it stands for one quote.
 */
public class CoordParser {

    private final String line;
    private final char delimiter;
    private String[] fields = new String[0];

    private CoordParser(String line, char delimiter) {
        this.line = line;
        this.delimiter = delimiter;
    }

    public static CoordParser create(String line, char delimiter) {
        return new CoordParser(line, delimiter);
    }

    /**
     * A comma-separated line.
     */
    public static CoordParser parseLine(String line) {
        return create(line, ',');
    }

    /**
     * The quotes themselves are dropped, and text outside quotes is kept as is, including blanks
     * around fields. For example, a,"b,c","d""e" gives the fields a, then b,c, then d"e.
     */
    public void split() {
        List<String> list = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == delimiter) {
                list.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added. An empty line therefore gives one empty field, and a
        // trailing delimiter gives an empty last field.
        list.add(field.toString());
        fields = list.toArray(new String[0]);
    }

    /**
     * The fields found by split; empty before it runs.
     */
    public String[] getFields() {
        return fields;
    }

    /**
     * Header names without surrounding blanks, quotes or a leading byte-order mark.
     */
    public static String[] normalizeHeaders(String[] headers) {
        String[] names = new String[headers.length];
        for (int i = 0; i < headers.length; i++) {
            String name = headers[i].replace("\uFEFF", "").trim();
            // Only a name of at least two characters with a quote at both ends loses them; a lone
            // quote stays. Trimming runs again after the quotes are removed.
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).trim();
            }
            names[i] = name;
        }
        return names;
    }
}
