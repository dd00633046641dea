package org.daltalia.cms.contenttype;

import java.util.List;
import java.util.Objects;

import org.daltalia.runtime.model.View;

/**
 * Helper for content types
 */
public class ContentTypesHelper
{
    /** Avalon Role */
    public static final String ROLE = ContentTypesHelper.class.getName();

    /**
     * Join views
     * @param views the views, null for a type without the view
     * @return a view with the items of the views in order, each once
     */
    public View joinViews(List<View> views)
    {
        View joinedView = new View();
        views.stream().filter(Objects::nonNull).flatMap(view -> view.getItems().stream()).distinct().forEach(joinedView.getItems()::add);
        return joinedView;
    }
}
