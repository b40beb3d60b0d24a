/*
 * Builds unmodifiable maps and sets of a known size, choosing the compact androidx ArrayMap or
 * ArraySet for small sizes and a HashMap or HashSet sized to avoid resizing for large ones. Apart
 * from the empty and single-entry cases, which use the shared immutable collections from
 * Collections, the builders go through newMapWithCapacity or newSetWithCapacity with more set to
 * false, then wrap the result so callers cannot change it.
 */
package util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

public abstract class CollectionFactory {

    public static <K, V> Map<K, V> mapOfThree(K firstKey, V firstValue, K secondKey, V secondValue, K thirdKey,
                                              V thirdValue) {
        // A repeated key overwrites the earlier value, so the map can hold fewer than three
        // entries.
        Map<K, V> map = newMapWithCapacity(3, false);
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
        map.put(thirdKey, thirdValue);
        return Collections.unmodifiableMap(map);
    }

    public static <K, V> Map<K, V> mapFromArrays(K[] keys, V[] values) {
        int keysSize = keys.length;
        int valuesSize = values.length;
        // Keys and values pair by index, so the two arrays must be the same length.
        if (keysSize != valuesSize) {
            throw new IllegalArgumentException("Key and values array lengths not equal: " + keysSize + " != " +
                    valuesSize);
        }
        // Empty and single-entry inputs use the shared immutable maps from Collections; for larger
        // inputs a repeated key keeps its last value.
        switch (keysSize) {
            case 0:
                return Collections.emptyMap();
            case 1:
                return Collections.singletonMap(keys[0], values[0]);
            default:
                Map<K, V> map = newMapWithCapacity(keysSize, false);
                for (int i = 0; i < keys.length; i++) {
                    map.put(keys[i], values[i]);
                }
                return Collections.unmodifiableMap(map);
        }
    }

    public static <K> Set<K> setOfThree(K first, K second, K third) {
        // Equal elements collapse, so the set may hold one, two or three entries.
        Set<K> set = newSetWithCapacity(3, false);
        set.add(first);
        set.add(second);
        set.add(third);
        return Collections.unmodifiableSet(set);
    }

    public static <K> Set<K> setOf(K... elements) {
        // Sizes 0 and 1 use the immutable sets from Collections; every other size builds a sized
        // set and wraps it, dropping duplicates.
        switch (elements.length) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(elements[0]);
            case 2:
                Set<K> pair = newSetWithCapacity(2, false);
                pair.add(elements[0]);
                pair.add(elements[1]);
                return Collections.unmodifiableSet(pair);
            case 3:
                return setOfThree(elements[0], elements[1], elements[2]);
            case 4:
                K first = elements[0];
                K second = elements[1];
                K third = elements[2];
                K fourth = elements[3];
                Set<K> set = newSetWithCapacity(4, false);
                set.add(first);
                set.add(second);
                set.add(third);
                set.add(fourth);
                return Collections.unmodifiableSet(set);
            default:
                Set<K> set2 = newSetWithCapacity(elements.length, false);
                Collections.addAll(set2, elements);
                return Collections.unmodifiableSet(set2);
        }
    }

    /**
     * Up to 256 entries go into an ArrayMap; above that a HashMap with load factor 1.0 holds
     * maxCapacity entries without resizing.
     */
    public static <K, V> Map<K, V> newMapWithCapacity(int maxCapacity, boolean more) {
        if (maxCapacity <= 256) {
            return new ArrayMap(maxCapacity);
        }
        return new HashMap(maxCapacity, 1.0f);
    }

    /**
     * more lowers the ArraySet cutoff from 256 to 128 and the HashSet load factor from 1.0 to
     * 0.75. For example, capacity 200 gives an ArraySet when more is false and a HashSet when it is
     * true.
     */
    public static <K> Set<K> newSetWithCapacity(int capacity, boolean more) {
        float load = true != more ? 1.0f : 0.75f;
        if (capacity <= (true != more ? 256 : 128)) {
            return new ArraySet(capacity);
        }
        return new HashSet(capacity, load);
    }
}
