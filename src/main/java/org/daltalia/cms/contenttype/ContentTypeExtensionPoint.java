/*
 * Registers content types from the configuration. configure reads each content-type element,
 * splits its supertypes, and has the parser helper build two view maps: one from the element's own
 * view children and one from an optional override file under the context root. contextualize and
 * service must run before configure, because it needs both the context root and the parser helper.
 * Types are kept by id and read back through getExtensionsIds and getExtension.
 */
package org.daltalia.cms.contenttype;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.runtime.model.ItemParserHelper.ConfigurationAndPluginName;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;

/**
 * The content types, each configured by a &lt;content-type id="..." supertypes="a,b"&gt; holding its &lt;view&gt;s.
 */
public class ContentTypeExtensionPoint implements Configurable, Contextualizable, Serviceable
{
    /** Avalon Role */
    public static final String ROLE = ContentTypeExtensionPoint.class.getName();

    /**
     * Keeps declaration order; a repeated id replaces the earlier type but keeps its first
     * position.
     */
    private Map<String, ContentType> _contentTypes = new LinkedHashMap<>();
    private File _contextRoot;
    private ContentTypesParserHelper _contentTypesParserHelper;

    @Override
    public void contextualize(Context context) throws ContextException
    {
        // The root under which override files are looked up; a value that is not a File fails the
        // cast here.
        _contextRoot = (File) context.get("context-root");
    }

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _contentTypesParserHelper = (ContentTypesParserHelper) manager.lookup(ContentTypesParserHelper.ROLE);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration contentTypeConfiguration : configuration.getChildren("content-type"))
        {
            String id = contentTypeConfiguration.getAttribute("id");
            // Any run of commas and spaces separates ids, so "a, b" gives ["a", "b"]; a missing
            // attribute gives an empty array, meaning no supertypes.
            ContentType contentType = new ContentType(id, StringUtils.split(contentTypeConfiguration.getAttribute("supertypes", ""), ", "));
            contentType._viewConfigurationsFromExtensions = _contentTypesParserHelper.getApplicableViewConfigurations(contentType, List.of(new ConfigurationAndPluginName(contentTypeConfiguration, "", "application")));
            // With no override file the list is empty, so the helper's loop never runs and this
            // map is empty rather than null.
            contentType._viewConfigurationsFromOverrideFolder = _contentTypesParserHelper.getApplicableViewConfigurations(contentType, _getOverrideFolderConfigurations(id));
            _contentTypes.put(id, contentType);
        }
    }

    private List<ConfigurationAndPluginName> _getOverrideFolderConfigurations(String contentTypeId) throws ConfigurationException
    {
        File file = new File(_contextRoot, "content-types/_override/" + contentTypeId + ".xml");
        // A content type without its own override file is normal and yields no configurations.
        if (!file.exists())
        {
            return List.of();
        }

        try
        {
            return List.of(new ConfigurationAndPluginName(new DefaultConfigurationBuilder().buildFromFile(file), "", "application"));
        }
        catch (Exception e)
        {
            // Any read or parse failure is wrapped with the content type id, so one bad file stops
            // configuration.
            throw new ConfigurationException("Unable to parse the override of content type '" + contentTypeId + "'", e);
        }
    }

    /**
     * Get the ids of the content types
     * @return the ids
     */
    public Set<String> getExtensionsIds()
    {
        // The live key set of the map, in declaration order.
        return _contentTypes.keySet();
    }

    /**
     * Get a content type
     * @param id the id of the content type
     * @return the content type, or null if none has this id
     */
    public ContentType getExtension(String id)
    {
        return _contentTypes.get(id);
    }
}
