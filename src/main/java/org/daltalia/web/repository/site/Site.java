package org.daltalia.web.repository.site;

/**
 * A site
 */
public class Site
{
    private String _skinId;

    Site(String skinId)
    {
        _skinId = skinId;
    }

    /**
     * Get the skin of the site
     * @return the id of the skin
     */
    public String getSkinId()
    {
        return _skinId;
    }
}
