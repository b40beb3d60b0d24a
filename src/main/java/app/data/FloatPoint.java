package app.data;

import java.io.Serializable;

/**
 * Точка з координатами типу float.
 */
public final class FloatPoint implements Serializable {

    /**
     * Fields are public and mutable, and the setters add no checks, so any float, including NaN,
     * is stored.
     */
    public float x, y;

    /**
     * Створити точку.
     */
    public FloatPoint() {}

    /**
     * Створити точку за вказаними координатами.
     *
     * @param x Абсциса.
     * @param y Ордината.
     */
    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @param x Абсциса.
     */
    public void setX(float x) {
        this.x = x;
    }

    /**
     * @param y Ордината.
     */
    public void setY(float y) {
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
