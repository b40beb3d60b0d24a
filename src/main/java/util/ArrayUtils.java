/*
 * Linear membership tests on arrays that treat a null array as empty and return on the first
 * match.
 */
package util;

import java.util.Objects;

public abstract class ArrayUtils {

    /**
     * Compares with ==, and a null array gives false.
     */
    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same null rule as the int version; elements are compared through Objects.equals.
     */
    public static boolean contains(Object[] array, Object value) {
        // A null array gives length 0, so the loop is skipped.
        int length = array != null ? array.length : 0;
        int i = 0;
        while (i < length) {
            if (!Objects.equals(array[i], value)) {
                i++;
                continue;
            }
            if (i >= 0) {
                return true;
            }
            break;
        }
        return false;
    }
}
