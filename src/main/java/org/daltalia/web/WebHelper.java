package org.daltalia.web;

import org.apache.cocoon.environment.Request;

/**
 * Helper for the web requests
 */
public final class WebHelper
{
    private WebHelper()
    {
        // Helper class
    }

    /**
     * Get the name of the site of a request
     * @param request the request
     * @return the request attribute siteName
     */
    public static String getSiteName(Request request)
    {
        return (String) request.getAttribute("siteName");
    }
}
