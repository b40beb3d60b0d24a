/*
 * Holds a column index, a row index and two origin coordinates as public final fields, each set
 * once by the constructor.
 */
package app.data;

/**
 * Два індекси та дві координати.
 */
public class GridCell {
    public final int column;
    public final int row;
    public final double originX;
    public final double originY;

    public GridCell(int column, int row, double originX, double originY) {
        this.column = column;
        this.row = row;
        this.originX = originX;
        this.originY = originY;
    }
}
