package org.daltalia.web.repository.site;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * The sites, each configured by a &lt;site name="..." skin="..."/&gt;.
 */
public class SiteManager implements Configurable
{
    /** Avalon Role */
    public static final String ROLE = SiteManager.class.getName();

    private Map<String, Site> _sites = new HashMap<>();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration siteConfiguration : configuration.getChildren("site"))
        {
            _sites.put(siteConfiguration.getAttribute("name"), new Site(siteConfiguration.getAttribute("skin")));
        }
    }

    /**
     * Test if a site exists
     * @param siteName the name of the site
     * @return true if a site has this name
     */
    public boolean hasSite(String siteName)
    {
        return _sites.containsKey(siteName);
    }

    /**
     * Get a site
     * @param siteName the name of the site
     * @return the site, or null if none has this name
     */
    public Site getSite(String siteName)
    {
        return _sites.get(siteName);
    }
}
