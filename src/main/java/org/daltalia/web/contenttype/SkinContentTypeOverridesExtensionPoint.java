package org.daltalia.web.contenttype;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.daltalia.runtime.model.ItemParserHelper.ConfigurationAndPluginName;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;

/**
 * The overrides of content type views for skins, each configured by a
 * &lt;override skin="..." content-type="..." plugin="..."&gt; holding its &lt;view&gt;s.
 */
public class SkinContentTypeOverridesExtensionPoint implements Configurable
{
    /** Avalon Role */
    public static final String ROLE = SkinContentTypeOverridesExtensionPoint.class.getName();

    private Configuration[] _overrides;

    @Override
    public void configure(Configuration configuration)
    {
        _overrides = configuration.getChildren("override");
    }

    /**
     * Get the overrides of a content type in a skin
     * @param skinId the id of the skin
     * @param contentTypeId the id of the content type
     * @return the matching override configurations, in order
     */
    public List<ConfigurationAndPluginName> getOverrideConfigurations(String skinId, String contentTypeId)
    {
        return Arrays.stream(_overrides)
            .filter(override -> skinId.equals(override.getAttribute("skin", null)) && contentTypeId.equals(override.getAttribute("content-type", null)))
            .map(override -> new ConfigurationAndPluginName(override, override.getAttribute("plugin", ""), "plugin." + override.getAttribute("plugin", "")))
            .toList();
    }

    /**
     * Get the overridden content types
     * @return the ids of the content types of all overrides
     */
    public Set<String> getOverriddenContentTypes()
    {
        return Arrays.stream(_overrides).map(override -> override.getAttribute("content-type", null)).collect(Collectors.toSet());
    }
}
