package org.daltalia.web;

import java.io.File;

import org.daltalia.cms.content.DefaultContentViewProvider;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.contenttype.ContentTypesHelper;
import org.daltalia.cms.contenttype.ContentTypesParserHelper;
import org.daltalia.core.cache.AbstractCacheManager;
import org.daltalia.core.cache.MemoryCacheManager;
import org.daltalia.web.content.WebContentViewProvider;
import org.daltalia.web.contenttype.SkinContentTypeOverridesExtensionPoint;
import org.daltalia.web.repository.site.SiteManager;
import org.daltalia.web.skin.SkinConfigurationHelper;
import org.daltalia.web.skin.SkinRawSourceFactory;
import org.daltalia.web.skin.SkinsManager;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.logger.NullLogger;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.avalon.framework.service.DefaultServiceSelector;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.background.BackgroundRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.excalibur.source.SourceFactory;
import org.apache.excalibur.source.SourceResolver;
import org.apache.excalibur.source.impl.SourceResolverImpl;

/**
 * The start of the web plugin's content views: the part of the CMS container that creates the components,
 * connects them and loads the views, for an application folder and a request for a site.
 */
public final class WebPluginStart
{
    private WebPluginStart()
    {
        // Start class
    }

    /**
     * Create the components of an application folder, take each through the Avalon lifecycle and load the views
     * @param folder the application folder, holding app.xml
     * @param siteName the site of the request
     * @return the service manager holding the components
     * @throws Exception if a component can not start
     */
    public static ServiceManager start(File folder, String siteName) throws Exception
    {
        Configuration app = new DefaultConfigurationBuilder().buildFromFile(new File(folder, "app.xml"));
        BackgroundRequest request = new BackgroundRequest(null, "", "", "");
        request.setAttribute("siteName", siteName);
        DefaultContext context = new DefaultContext();
        context.put("context-root", folder);
        context.put(ContextHelper.CONTEXT_REQUEST_OBJECT, request);

        SkinRawSourceFactory skinRawSourceFactory = new SkinRawSourceFactory();
        DefaultServiceSelector sourceFactories = new DefaultServiceSelector();
        sourceFactories.put("skin-raw", skinRawSourceFactory);
        WebContentViewProvider provider = new WebContentViewProvider();

        // The role, the component and its element of app.xml
        Object[][] components = {
            {SkinsManager.ROLE, new SkinsManager(), "skins"},
            {SiteManager.ROLE, new SiteManager(), "sites"},
            {SkinContentTypeOverridesExtensionPoint.ROLE, new SkinContentTypeOverridesExtensionPoint(), "skin-content-type-overrides"},
            {ContentTypeExtensionPoint.ROLE, new ContentTypeExtensionPoint(), "content-types"},
            {ContentTypesParserHelper.ROLE, new ContentTypesParserHelper(), ""},
            {ContentTypesHelper.ROLE, new ContentTypesHelper(), ""},
            {SkinConfigurationHelper.ROLE, new SkinConfigurationHelper(), ""},
            {AbstractCacheManager.ROLE, new MemoryCacheManager(), ""},
            {SourceFactory.ROLE + "Selector", sourceFactories, ""},
            {SourceResolver.ROLE, new SourceResolverImpl(), ""},
            {DefaultContentViewProvider.ROLE, provider, ""},
        };
        DefaultServiceManager manager = new DefaultServiceManager();
        for (Object[] component : components)
        {
            manager.put((String) component[0], component[1]);
        }

        ContainerUtil.contextualize(skinRawSourceFactory, context);
        for (Object[] component : components)
        {
            ContainerUtil.enableLogging(component[1], new NullLogger());
            ContainerUtil.contextualize(component[1], context);
            ContainerUtil.service(component[1], manager);
            ContainerUtil.configure(component[1], app.getChild((String) component[2]));
            ContainerUtil.initialize(component[1]);
        }

        // The CMS's start-up once the content types are loaded
        provider.initializeViewConfigurations();
        provider.parseViews();
        provider.resolveViewReferences();
        return manager;
    }

    /**
     * Print the items of a view for a request for a site
     * @param args the application folder, the site, the view, the content types and optionally the mixins, lists comma-separated
     * @throws Exception if the application can not start
     */
    public static void main(String[] args) throws Exception
    {
        ServiceManager manager = start(new File(args[0]), args[1]);
        DefaultContentViewProvider provider = (DefaultContentViewProvider) manager.lookup(DefaultContentViewProvider.ROLE);
        String[] mixinIds = args.length > 4 ? StringUtils.split(args[4], ',') : new String[0];
        System.out.println(String.join(", ", provider.getView(args[2], StringUtils.split(args[3], ','), mixinIds).getItems()));
    }
}
