package org.daltalia.web.skin;

/**
 * A skin
 */
public class Skin
{
    private String _id;

    Skin(String id)
    {
        _id = id;
    }

    /**
     * Get the id of the skin
     * @return the id
     */
    public String getId()
    {
        return _id;
    }
}
