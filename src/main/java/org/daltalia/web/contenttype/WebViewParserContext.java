package org.daltalia.web.contenttype;

import java.util.Optional;

import org.daltalia.runtime.model.ViewParserContext;

/**
 * The context of the parsing of a skin's views
 */
public class WebViewParserContext extends ViewParserContext
{
    private String _skinId;

    /**
     * Create a context
     * @return a context without skin
     */
    public static WebViewParserContext newInstance()
    {
        return new WebViewParserContext();
    }

    /**
     * Set the skin
     * @param skinId the id of the skin
     * @return this context
     */
    public WebViewParserContext withSkinId(String skinId)
    {
        _skinId = skinId;
        return this;
    }

    /**
     * Get the skin
     * @return the id of the skin, if any
     */
    public Optional<String> getSkinId()
    {
        return Optional.ofNullable(_skinId);
    }
}
