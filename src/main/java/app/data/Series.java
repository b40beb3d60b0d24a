package app.data;

import app.collections.SortedPointMap;

import app.prefs.AppLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Серія даних.
 */
public class Series implements Serializable {

    /**
     * Ідентифікатор серії.
     */
    public final int id;
    /**
     * Назва серії.
     */
    public String name;

    /**
     * Точки серії, відсортовані за x.
     */
    public final SortedPointMap points;
    /**
     * Межі значень x та y.
     */
    public double minX, maxX, minY, maxY;

    /**
     * Підписи точок.
     */
    public final List<String> labels;

    /**
     * Другий впорядкований набір точок, доступний за індексом.
     */
    public final SortedPointMap indexed;

    public Series(String name) {
        this(name, 0);
    }

    /**
     * Створити серію.
     *
     * @param name Назва серії.
     * @param id Ідентифікатор серії.
     */
    public Series(String name, int id) {
        this.points = new SortedPointMap();
        this.labels = new ArrayList<>();
        this.indexed = new SortedPointMap();
        this.name = name;
        this.id = id;
        resetBounds();
    }

    public double getMinX() { return minX; }
    public double getMaxX() { return maxX; }
    public double getMinY() { return minY; }
    public double getMaxY() { return maxY; }


    public double getWidth() { return maxX - minX; }
    public double getHeight() { return maxY - minY; }

    /**
     * @param pos Позиція в списку.
     * @return Підпис за позицією.
     */
    public String getLabel(int pos) {
        return this.labels.get(pos);
    }

    /**
     * @param pos Позиція в наборі.
     * @return Абсциса точки з набору {@link #indexed}.
     */
    public double getIndexX(int pos) {
        // The indexed set is filled separately; add and the bounds methods never touch it or
        // labels.
        return this.indexed.keyAt(pos);
    }

    /**
     * @param pos Позиція в наборі.
     * @return Ордината точки з набору {@link #indexed}.
     */
    public double getIndexY(int pos) {
        return this.indexed.valueAt(pos);
    }

    /**
     * @param x Координата.
     * @return Позиція точки з абсцисою x.
     */
    public int indexOf(double x) {
        return this.points.indexOfKey(x);
    }

    public int getLabelCount() {
        return labels.size();
    }

    public synchronized int pointCount() { return this.points.size(); }

    /**
     * @param pos Позиція у наборі.
     * @return Абсциса точки.
     */
    public synchronized double getXAt(int pos) {
        return this.points.keyAt(pos);
    }

    public synchronized double getYAt(int pos) {
        return this.points.valueAt(pos);
    }

    /**
     * X values are unique keys. A duplicate x is raised by one ulp until it is free, so adding
     * x=1.0 twice stores 1.0 and 1.0000000000000002 instead of overwriting.
     */
    public synchronized void add(double groupX, double y) {
        // Зсунути x, доки він не стане унікальним.
        while (this.points.get(groupX) != null)
            groupX += nextStep(groupX);
        this.points.put(groupX, y);
        updateBounds(groupX, y);
    }

    public double nextStep(double coordinate) {
        return Math.ulp(coordinate);
    }

    /**
     * Отримати точки між межами a та b.
     * @param a Нижня межа.
     * @param b Верхня межа.
     * @param extended Розширити межі до сусідніх точок зліва і справа.
     * @return Точки у вказаних межах.
     */
    public synchronized SortedMap pointsBetween(double a, double b, boolean extended) {
        if (extended) {
            SortedMap leftBand = this.points.headMap(a);
            if (!leftBand.isEmpty()) {
                a = (double) leftBand.lastKey();
            }
            // subMap excludes its upper bound. Moving b to the second key at or above b, or just
            // above the only one, therefore includes the first such key in the result.
            SortedMap rightBand = this.points.tailMap(b);
            if (!rightBand.isEmpty()) {
                Iterator<Double> it = rightBand.keySet().iterator();
                double x = it.next();
                b = it.hasNext() ? it.next() : Math.nextUp(x);
            }
        }

        // When a exceeds b, an empty map is returned instead of letting subMap throw
        // IllegalArgumentException.
        return a <= b ? this.points.subMap(a, b) : new TreeMap<>();
    }

    /**
     * @return Назва серії.
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return Ідентифікатор серії.
     */
    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        // The output is a JSON array of [x,y] pairs in ascending x, e.g. [[1,2],[3,4]]. A NaN or
        // infinite value makes put throw, and then an empty string is returned.
        JSONArray ma = new JSONArray();
        try {
            int m = 0;
            for (Map.Entry<Double, Double> entry : this.points.entrySet()) {
                JSONArray arr = new JSONArray();
                arr.put(0, entry.getKey());
                arr.put(1, entry.getValue());
                ma.put(m, arr);
                m ++;
            }
        } catch (JSONException e) {
            AppLog.logError("_json", e.getMessage());
            return "";
        }
        return ma.toString();
    }

    public final void resetBounds() {
        // Bounds start inverted so the first updateBounds sets all four. With no points, min
        // exceeds max and getWidth overflows to -Infinity.
        this.minX = Double.MAX_VALUE;
        this.maxX = -Double.MAX_VALUE;
        this.minY = Double.MAX_VALUE;
        this.maxY = -Double.MAX_VALUE;
        // The bounds are rebuilt from the stored points; in the constructor the map is still empty
        // and the loop does nothing.
        for (int m = 0, n = pointCount(); m < n; m++)
            updateBounds(getXAt(m), getYAt(m));
    }

    public final void updateBounds(double groupX, double y) {
        this.minX = Math.min(this.minX, groupX);
        this.maxX = Math.max(this.maxX, groupX);
        this.minY = Math.min(this.minY, y);
        this.maxY = Math.max(this.maxY, y);
    }
}
