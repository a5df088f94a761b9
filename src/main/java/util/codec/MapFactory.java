/*
 * Creates concurrent hash maps with a caller-given initial capacity hint.
 */
package util.codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MapFactory {
    public static final <K, V> Map<K, V> createMap(int hintCount)
    {
        return new ConcurrentHashMap<K, V>(hintCount);
    }
}
