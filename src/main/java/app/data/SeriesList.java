package app.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Набір даних - колекція серій.
 */
public class SeriesList implements Serializable {

    /**
     * Комплект серій на даному об'єкті.
     */
    public final List<Series> series = new ArrayList<>();

    /**
     * Додати серію.
     *
     * @param s Серія.
     */
    public synchronized void add(Series s) {
        this.series.add(s);
    }

    public synchronized Series get(int i) {
        return this.series.get(i);
    }

    synchronized public Series[] toArray() {
        // This copies into a new array under the lock, so callers can iterate it while other
        // threads add series.
        return this.series.toArray(new Series[]{});
    }

    public synchronized int size() {
        return this.series.size();
    }
}
