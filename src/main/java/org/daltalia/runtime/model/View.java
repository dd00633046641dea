package org.daltalia.runtime.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of a model: the paths of the items it shows, in order.
 */
public class View
{
    private List<String> _items = new ArrayList<>();
    private List<String> _viewReferences = new ArrayList<>();

    /**
     * Get the paths of the items of the view
     * @return the ordered and mutable list of item paths
     */
    public List<String> getItems()
    {
        return _items;
    }

    /**
     * Get the names of the included views that are not resolved yet
     * @return the mutable list of view names
     */
    public List<String> getViewReferences()
    {
        return _viewReferences;
    }
}
