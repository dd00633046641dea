package org.daltalia.web.skin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * The skins, each configured by a &lt;skin id="..." parent="..."/&gt;, the parent being optional.
 */
public class SkinsManager implements Configurable
{
    /** Avalon Role */
    public static final String ROLE = SkinsManager.class.getName();

    private Map<String, Skin> _skins = new LinkedHashMap<>();
    private Map<String, String> _parentIds = new HashMap<>();

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        for (Configuration skinConfiguration : configuration.getChildren("skin"))
        {
            String id = skinConfiguration.getAttribute("id");
            _skins.put(id, new Skin(id));
            _parentIds.put(id, skinConfiguration.getAttribute("parent", null));
        }
    }

    /**
     * Get the ids of the skins
     * @return the ids
     */
    public Set<String> getSkins()
    {
        return _skins.keySet();
    }

    /**
     * Get a skin
     * @param id the id of the skin
     * @return the skin, or null if none has this id
     */
    public Skin getSkin(String id)
    {
        return _skins.get(id);
    }

    /**
     * Get a skin and its parents
     * @param skin the skin
     * @return the skin, then its parent, then the parent of that one...
     */
    public List<Skin> getSkinAndParents(Skin skin)
    {
        List<Skin> skins = new ArrayList<>();
        for (Skin current = skin; current != null; current = _skins.get(_parentIds.get(current.getId())))
        {
            skins.add(current);
        }
        return skins;
    }
}
