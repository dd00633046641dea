package org.daltalia.cms.contenttype;

import java.util.Map;

import org.daltalia.cms.contenttype.ContentTypesParserHelper.ViewConfigurations;

/**
 * A content type: its supertypes and the configurations of its views. A content type is equal to itself only.
 */
public class ContentType
{
    /** The views declared with the type, set by the extension point */
    Map<String, ViewConfigurations> _viewConfigurationsFromExtensions;

    /** The views of the project override folder, set by the extension point */
    Map<String, ViewConfigurations> _viewConfigurationsFromOverrideFolder;

    private String _id;
    private String[] _supertypeIds;

    ContentType(String id, String[] supertypeIds)
    {
        _id = id;
        _supertypeIds = supertypeIds;
    }

    /**
     * Get the id of the content type
     * @return the id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Get the ids of the direct supertypes
     * @return the ids of the supertypes
     */
    public String[] getSupertypeIds()
    {
        return _supertypeIds;
    }

    /**
     * Get the configurations of the views declared with the content type
     * @return the view configurations by view name
     */
    public Map<String, ViewConfigurations> getViewConfigurationsFromExtensions()
    {
        return _viewConfigurationsFromExtensions;
    }

    /**
     * Get the configurations of the views of the project file content-types/_override/&lt;id&gt;.xml
     * @return the view configurations by view name, empty when there is no such file
     */
    public Map<String, ViewConfigurations> getViewConfigurationsFromOverrideFolder()
    {
        return _viewConfigurationsFromOverrideFolder;
    }
}
