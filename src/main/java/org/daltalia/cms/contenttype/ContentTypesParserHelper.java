package org.daltalia.cms.contenttype;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.cms.content.DefaultContentViewProvider;
import org.daltalia.runtime.model.ItemParserHelper.ConfigurationAndPluginName;
import org.daltalia.runtime.model.View;
import org.daltalia.runtime.model.ViewParserContext;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Helper for the parsing of the views of content types
 */
public class ContentTypesParserHelper implements Serviceable
{
    /** Avalon Role */
    public static final String ROLE = ContentTypesParserHelper.class.getName();

    private DefaultContentViewProvider _contentViewProvider;
    private ContentTypeExtensionPoint _contentTypeExtensionPoint;

    /**
     * The configuration of a view and its overrides
     * @param configuration the configuration of the view
     * @param overrides the configurations that override it, in the order they apply
     */
    public record ViewConfigurations(Configuration configuration, List<Configuration> overrides)
    {
        // Nothing more
    }

    /**
     * The configurations of one view in a content type and its supertypes
     * @param viewConfigurations the configurations by content type, supertypes first
     */
    public record ViewConfigurationsByType(Map<ContentType, ViewConfigurations> viewConfigurations)
    {
        // Nothing more
    }

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _contentViewProvider = (DefaultContentViewProvider) manager.lookup(DefaultContentViewProvider.ROLE);
        _contentTypeExtensionPoint = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
    }

    /**
     * Get the views of configurations by name. A later view of a name overrides an earlier one.
     * @param contentType the content type of the views
     * @param configurations the configurations holding &lt;view&gt; children
     * @return the view configurations by view name
     * @throws ConfigurationException if a view has no name
     */
    public Map<String, ViewConfigurations> getApplicableViewConfigurations(ContentType contentType, List<ConfigurationAndPluginName> configurations) throws ConfigurationException
    {
        Map<String, ViewConfigurations> viewConfigurations = Map.of();
        for (ConfigurationAndPluginName configuration : configurations)
        {
            for (Configuration viewConfiguration : configuration.configuration().getChildren("view"))
            {
                viewConfigurations = mergeViewConfigurationsWithOverrides(viewConfigurations, Map.of(viewConfiguration.getAttribute("name"), new ViewConfigurations(viewConfiguration, List.of())));
            }
        }
        return viewConfigurations;
    }

    /**
     * Merge view configurations with overrides. The inputs are left unchanged.
     * @param base the view configurations
     * @param overrides the view configurations that override them
     * @return a new map where each overriding view is appended to the overrides of the base view of its name, or added as it is
     */
    public Map<String, ViewConfigurations> mergeViewConfigurationsWithOverrides(Map<String, ViewConfigurations> base, Map<String, ViewConfigurations> overrides)
    {
        Map<String, ViewConfigurations> merged = new LinkedHashMap<>(base);
        overrides.forEach((viewName, override) -> merged.merge(viewName, override, (baseConfigurations, __) ->
        {
            List<Configuration> allOverrides = new ArrayList<>(baseConfigurations.overrides());
            allOverrides.add(override.configuration());
            allOverrides.addAll(override.overrides());
            return new ViewConfigurations(baseConfigurations.configuration(), allOverrides);
        }));
        return merged;
    }

    /**
     * Get the view configurations of a content type and all its supertypes, grouped by view name
     * @param contentType the content type
     * @param context the context of the parsing
     * @return the view configurations by type, supertypes first, for each view name
     */
    public Map<String, ViewConfigurationsByType> mergeViewConfigurationsFromCurrentTypeAndSuperTypes(ContentType contentType, ViewParserContext context)
    {
        Map<String, ViewConfigurationsByType> viewConfigurations = new LinkedHashMap<>();
        for (ContentType type : _getSuperTypesAndType(contentType, new LinkedHashSet<>()))
        {
            _contentViewProvider.getViewConfigurations(type, context).forEach((viewName, configurations) ->
                viewConfigurations.computeIfAbsent(viewName, __ -> new ViewConfigurationsByType(new LinkedHashMap<>())).viewConfigurations().put(type, configurations));
        }
        return viewConfigurations;
    }

    private Set<ContentType> _getSuperTypesAndType(ContentType contentType, Set<ContentType> types)
    {
        for (String supertypeId : contentType.getSupertypeIds())
        {
            _getSuperTypesAndType(_contentTypeExtensionPoint.getExtension(supertypeId), types);
        }
        types.add(contentType);
        return types;
    }

    /**
     * Parse a view. For each type, the last override replaces the view's configuration.
     * @param contentType the content type
     * @param viewConfigurationsByType the configurations of the view by type
     * @param context the context of the parsing
     * @return the view, with its references not resolved
     * @throws ConfigurationException if an item or a view reference has no ref
     */
    public View parseView(ContentType contentType, ViewConfigurationsByType viewConfigurationsByType, ViewParserContext context) throws ConfigurationException
    {
        View view = new View();
        for (ViewConfigurations configurations : viewConfigurationsByType.viewConfigurations().values())
        {
            Configuration configuration = configurations.overrides().isEmpty() ? configurations.configuration() : configurations.overrides().getLast();
            for (Configuration child : configuration.getChildren())
            {
                List<String> paths = "item".equals(child.getName()) ? view.getItems() : view.getViewReferences();
                String ref = child.getAttribute("ref");
                if (!paths.contains(ref))
                {
                    paths.add(ref);
                }
            }
        }
        return view;
    }

    /**
     * Replace the references of a view with the items of the views they name
     * @param contentType the content type of the view
     * @param view the view
     * @param viewName the name of the view
     * @param context the context of the parsing
     * @throws ConfigurationException if a referenced view does not exist
     */
    public void resolveViewReferences(ContentType contentType, View view, String viewName, ViewParserContext context) throws ConfigurationException
    {
        for (String reference : view.getViewReferences())
        {
            View referencedView = _contentViewProvider.getContentTypeView(contentType, reference, context);
            if (referencedView == null)
            {
                throw new ConfigurationException("The view '" + viewName + "' of content type '" + contentType.getId() + "' references the unknown view '" + reference + "'");
            }

            resolveViewReferences(contentType, referencedView, reference, context);
            referencedView.getItems().stream().filter(item -> !view.getItems().contains(item)).forEach(view.getItems()::add);
        }
        view.getViewReferences().clear();
    }
}
