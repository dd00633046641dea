package org.daltalia.core.cache;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.daltalia.runtime.i18n.I18nizableText;

/**
 * Creates the caches and gives them by id.
 */
public abstract class AbstractCacheManager
{
    /** Avalon Role */
    public static final String ROLE = AbstractCacheManager.class.getName();

    private Map<String, Cache<?, ?>> _caches = new HashMap<>();

    /**
     * Create a cache in memory
     * @param id the id of the cache
     * @param label the label of the cache
     * @param description the description of the cache
     * @param computableSize true if the size of the cache can be computed
     * @param duration how long an entry is kept, null for ever
     */
    public void createMemoryCache(String id, I18nizableText label, I18nizableText description, boolean computableSize, Duration duration)
    {
        _caches.put(id, _createMemoryCache(duration));
    }

    /**
     * Get a cache
     * @param <K> the type of the keys
     * @param <V> the type of the values
     * @param id the id of the cache
     * @return the cache, or null if none was created with this id
     */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> get(String id)
    {
        return (Cache<K, V>) _caches.get(id);
    }

    /**
     * Create a new cache in memory
     * @param duration how long an entry is kept, null for ever
     * @return the new cache
     */
    protected abstract Cache<?, ?> _createMemoryCache(Duration duration);
}
