package org.daltalia.core.cache;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache manager whose caches are maps in memory. Their entries are kept for ever: the duration is not applied.
 */
public class MemoryCacheManager extends AbstractCacheManager
{
    @Override
    protected Cache<?, ?> _createMemoryCache(Duration duration)
    {
        Map<Object, Object> values = new ConcurrentHashMap<>();
        Cache<Object, Object> cache = values::computeIfAbsent;
        return cache;
    }
}
