/*
 * Maps skin-raw locations to files below the skins folder of the context root and wraps each in a
 * FileSource. contextualize must run before getSource, because it supplies that root.
 */
package org.daltalia.web.skin;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.commons.lang3.StringUtils;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceFactory;
import org.apache.excalibur.source.impl.FileSource;

/**
 * Resolves skin-raw:&lt;skin&gt;://&lt;path&gt; to the file skins/&lt;skin&gt;/&lt;path&gt; under the context root.
 */
public class SkinRawSourceFactory implements SourceFactory, Contextualizable
{
    /**
     * Null until contextualize runs; the base of every resolved file.
     */
    private File _contextRoot;

    @Override
    public void contextualize(Context context) throws ContextException
    {
        _contextRoot = (File) context.get("context-root");
    }

    @Override
    public Source getSource(String location, Map parameters) throws IOException
    {
        String skinAndPath = StringUtils.substringAfter(location, ":");
        // That example becomes "skins/dark/css/a.css". If "://" is absent, the whole remainder is
        // taken as the skin and the path after it is empty.
        String path = "skins/" + StringUtils.substringBefore(skinAndPath, "://") + "/" + StringUtils.substringAfter(skinAndPath, "://");
        return new FileSource("skin-raw", new File(_contextRoot, path));
    }

    @Override
    public void release(Source source)
    {
        // Nothing to release
    }
}
