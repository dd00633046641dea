package org.daltalia.cms.content;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.contenttype.ContentTypesHelper;
import org.daltalia.cms.contenttype.ContentTypesParserHelper;
import org.daltalia.cms.contenttype.ContentTypesParserHelper.ViewConfigurations;
import org.daltalia.cms.contenttype.ContentTypesParserHelper.ViewConfigurationsByType;
import org.daltalia.runtime.model.View;
import org.daltalia.runtime.model.ViewParserContext;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Provides the general views of the content types.
 */
public class DefaultContentViewProvider implements Serviceable
{
    /** Avalon Role */
    public static final String ROLE = DefaultContentViewProvider.class.getName();

    /** The content types helper */
    protected ContentTypesHelper _contentTypesHelper;

    private ContentTypeExtensionPoint _contentTypeExtensionPoint;
    private ContentTypesParserHelper _contentTypesParserHelper;
    private Map<ContentType, Map<String, ViewConfigurations>> _viewConfigurations = new HashMap<>();
    private Map<ContentType, Map<String, View>> _views = new HashMap<>();

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _contentTypesHelper = (ContentTypesHelper) manager.lookup(ContentTypesHelper.ROLE);
        _contentTypeExtensionPoint = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
        _contentTypesParserHelper = (ContentTypesParserHelper) manager.lookup(ContentTypesParserHelper.ROLE);
    }

    /**
     * Build the view configurations of each content type: its own merged with the project override folder's
     * @throws ConfigurationException if the configurations are invalid
     */
    public void initializeViewConfigurations() throws ConfigurationException
    {
        for (String contentTypeId : _contentTypeExtensionPoint.getExtensionsIds())
        {
            ContentType contentType = _contentTypeExtensionPoint.getExtension(contentTypeId);
            _viewConfigurations.put(contentType, _contentTypesParserHelper.mergeViewConfigurationsWithOverrides(contentType.getViewConfigurationsFromExtensions(), contentType.getViewConfigurationsFromOverrideFolder()));
        }
    }

    /**
     * Get the view configurations of a content type
     * @param contentType the content type
     * @param context the context of the parsing
     * @return the view configurations by view name, empty when there are none
     */
    public Map<String, ViewConfigurations> getViewConfigurations(ContentType contentType, ViewParserContext context)
    {
        return _viewConfigurations.getOrDefault(contentType, Map.of());
    }

    /**
     * Parse the views of every content type, then resolve their references
     * @throws ConfigurationException if a view is invalid
     */
    public void parseViews() throws ConfigurationException
    {
        for (ContentType contentType : _viewConfigurations.keySet())
        {
            Map<String, View> views = new LinkedHashMap<>();
            for (Map.Entry<String, ViewConfigurationsByType> entry : _contentTypesParserHelper.mergeViewConfigurationsFromCurrentTypeAndSuperTypes(contentType, null).entrySet())
            {
                views.put(entry.getKey(), _contentTypesParserHelper.parseView(contentType, entry.getValue(), null));
            }
            _views.put(contentType, views);
        }

        for (Map.Entry<ContentType, Map<String, View>> entry : _views.entrySet())
        {
            for (Map.Entry<String, View> view : entry.getValue().entrySet())
            {
                _contentTypesParserHelper.resolveViewReferences(entry.getKey(), view.getValue(), view.getKey(), null);
            }
        }
    }

    /**
     * Get the general view of a content type
     * @param contentType the content type
     * @param viewName the name of the view
     * @param context the context of the parsing
     * @return the view, or null if the content type has no such view
     */
    public View getContentTypeView(ContentType contentType, String viewName, ViewParserContext context)
    {
        return _views.getOrDefault(contentType, Map.of()).get(viewName);
    }

    /**
     * Get the ids of the content types overridden by the project override folder
     * @return a new set of content type ids
     */
    public Set<String> getOverriddenContentTypes()
    {
        return _viewConfigurations.keySet().stream()
            .filter(contentType -> !contentType.getViewConfigurationsFromOverrideFolder().isEmpty())
            .map(ContentType::getId)
            .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Get the view of content types and mixins
     * @param viewName the name of the view
     * @param contentTypeIds the ids of the content types
     * @param mixinIds the ids of the mixins
     * @return the views of the content types, then of the mixins, joined
     */
    public View getView(String viewName, String[] contentTypeIds, String[] mixinIds)
    {
        List<View> views = Stream.concat(Arrays.stream(contentTypeIds), Arrays.stream(mixinIds))
            .map(id -> getContentTypeView(_contentTypeExtensionPoint.getExtension(id), viewName, null))
            .toList();
        return _contentTypesHelper.joinViews(views);
    }
}
