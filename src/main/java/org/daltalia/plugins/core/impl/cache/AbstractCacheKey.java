package org.daltalia.plugins.core.impl.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A cache key made of parts: two keys are equal when they are of the same class with equal parts.
 */
public abstract class AbstractCacheKey
{
    private List<Object> _parts;

    /**
     * Create a key
     * @param parts the parts of the key
     */
    protected AbstractCacheKey(Object... parts)
    {
        _parts = Arrays.asList(parts);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && getClass() == obj.getClass() && _parts.equals(((AbstractCacheKey) obj)._parts);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), _parts);
    }
}
