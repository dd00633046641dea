package org.daltalia.core.cache;

import java.util.function.Function;

/**
 * A cache of values by key
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface Cache<K, V>
{
    /**
     * Get the value kept for a key, else compute it, keep it and return it
     * @param key the key
     * @param function computes the value of a key that has none
     * @return the value
     */
    V get(K key, Function<K, V> function);
}
