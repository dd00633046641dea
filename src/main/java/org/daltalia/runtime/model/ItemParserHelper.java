package org.daltalia.runtime.model;

import org.apache.avalon.framework.configuration.Configuration;

/**
 * Helper for the parsing of model items
 */
public final class ItemParserHelper
{
    private ItemParserHelper()
    {
        // Helper class
    }

    /**
     * A configuration with the plugin it comes from
     * @param configuration the configuration
     * @param pluginName the name of the plugin
     * @param defaultCatalog the default i18n catalog
     */
    public record ConfigurationAndPluginName(Configuration configuration, String pluginName, String defaultCatalog)
    {
        // Nothing more
    }
}
