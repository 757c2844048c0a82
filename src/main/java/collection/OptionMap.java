package collection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A map that is also searched the other way: keyOf gives the first key holding a value, or null.
 */
public class OptionMap<K, V> extends LinkedHashMap<K, V> {
    public K keyOf(V value) {
        for (Map.Entry<K, V> entry : entrySet()) {
            if (Objects.equals(entry.getValue(), value))
                return entry.getKey();
        }
        return null;
    }
}
