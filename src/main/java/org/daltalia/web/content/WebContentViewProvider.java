/*
 * Lets each skin override the views of content types, and falls back to the inherited provider
 * wherever a skin has no override. initializeViewConfigurations merges, for every skin and content
 * type, override XML from the skin folder and its parent skins and from the skin extension point
 * with the base and project configurations. It keeps results only for overridden pairs. parseViews
 * turns those into View objects for each overridden type and its non-overridden descendants, and
 * resolveViewReferences then resolves their references. Lookups check the per-skin maps before
 * delegating to the superclass, and getView finds the skin through the current request's site and
 * caches the joined view per skin.
 */
package org.daltalia.web.content;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.daltalia.cms.content.DefaultContentViewProvider;
import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.contenttype.ContentTypesParserHelper;
import org.daltalia.cms.contenttype.ContentTypesParserHelper.ViewConfigurations;
import org.daltalia.cms.contenttype.ContentTypesParserHelper.ViewConfigurationsByType;
import org.daltalia.core.cache.AbstractCacheManager;
import org.daltalia.core.cache.Cache;
import org.daltalia.plugins.core.impl.cache.AbstractCacheKey;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.model.ItemParserHelper.ConfigurationAndPluginName;
import org.daltalia.runtime.model.View;
import org.daltalia.runtime.model.ViewParserContext;
import org.daltalia.web.WebHelper;
import org.daltalia.web.contenttype.SkinContentTypeOverridesExtensionPoint;
import org.daltalia.web.contenttype.WebViewParserContext;
import org.daltalia.web.repository.site.Site;
import org.daltalia.web.repository.site.SiteManager;
import org.daltalia.web.skin.Skin;
import org.daltalia.web.skin.SkinConfigurationHelper;
import org.daltalia.web.skin.SkinsManager;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend DefaultContentViewProvider to handle skin override.
 *
 */
public class WebContentViewProvider extends DefaultContentViewProvider implements Contextualizable, Initializable
{
    /** The logger */
    protected static final Logger _LOGGER = LoggerFactory.getLogger(WebContentViewProvider.class);

    /**
     * Name under which the view cache is created in _createCaches and read back in _getViewCache,
     * for example "org.daltalia.web.content.WebContentViewProvider$view.cache".
     */
    private static final String __VIEW_CACHE = WebContentViewProvider.class.getName() + "$view.cache";

    /** The skins manager */
    protected SkinsManager _skinsManager;

    /** The contentType extension point */
    protected ContentTypeExtensionPoint _contentTypeExtensionPoint;

    /** Helper for content types parsing */
    protected ContentTypesParserHelper _contentTypesParserHelper;

    /** The source resolver */
    protected SourceResolver _srcResolver;

    /** The skin configuration helper */
    protected SkinConfigurationHelper _skinConfigurationHelper;

    /** Extension point used for overriding content types configuration */
    protected SkinContentTypeOverridesExtensionPoint _skinContentTypeOverridesExtensionPoint;

    /** The site manager */
    protected SiteManager _siteManager;

    /** The cache manager */
    protected AbstractCacheManager _cacheManager;

    /** A context used in multi request scope */
    protected Context _context;

    /**  The view configurations for each skin
     *
     * It contains a key for each skinId where there's at least one overridden view.
     * Each value is a Map that associates a content type to configurations for this content type views.
     * And the content type key contains only content types that overridden for the skin.
     */
    private Map<String, Map<ContentType, Map<String, ViewConfigurations>>> _skinsViewConfigurations = new HashMap<>();

    /**  The views for each skin
     *
     * It contains a key for each skinId where there's at least one overridden view.
     * Each value is a Map that associates a content type to a Map of views for this content type.
     * And the content type key contains only content types that overridden for the skin.
     */
    private Map<String, Map<ContentType, Map<String, View>>> _skinsViews = new HashMap<>();

    /**
     * Calls the superclass first so its own services are set, then looks up every component this
     * class uses; any failed lookup ends the service phase with a ServiceException.
     */
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        super.service(manager);

        _skinsManager = (SkinsManager) manager.lookup(SkinsManager.ROLE);
        _contentTypeExtensionPoint = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
        _contentTypesParserHelper = (ContentTypesParserHelper) manager.lookup(ContentTypesParserHelper.ROLE);
        _srcResolver = (SourceResolver) manager.lookup(SourceResolver.ROLE);
        _skinConfigurationHelper = (SkinConfigurationHelper) manager.lookup(SkinConfigurationHelper.ROLE);
        _skinContentTypeOverridesExtensionPoint = (SkinContentTypeOverridesExtensionPoint) manager.lookup(SkinContentTypeOverridesExtensionPoint.ROLE);
        _siteManager = (SiteManager) manager.lookup(SiteManager.ROLE);
        _cacheManager = (AbstractCacheManager) manager.lookup(AbstractCacheManager.ROLE);
    }

    @Override
    public void contextualize(Context context) throws ContextException
    {
        // Kept so that getView can reach the current request, and through it the site name, on
        // each call rather than only at startup.
        _context = context;
    }

    @Override
    public void initialize()
    {
        // The cache must exist before getView runs, because getView reads it through _getViewCache
        // without creating it.
        _createCaches();
    }

    /**
     * Create the caches used by the views
     */
    protected void _createCaches()
    {
        // Registers a memory cache under __VIEW_CACHE with translatable label and description keys
        // from the plugin.web catalogue.
        _cacheManager.createMemoryCache(
            __VIEW_CACHE,
            new I18nizableText("plugin.web", "PLUGINS_WEB_SKIN_CONTENTTYPE_VIEW_CACHE_LABEL"),
            new I18nizableText("plugin.web", "PLUGINS_WEB_SKIN_CONTENTTYPE_VIEW_CACHE_DESCRIPTION"),
            true,
            null);
    }

    @Override
    public void initializeViewConfigurations() throws ConfigurationException
    {
        // Base configurations are built first; the skin loop below only adds per-skin results on
        // top of them.
        super.initializeViewConfigurations();

        // Every skin is paired with every content type, so the number of override lookups grows
        // with skins times content types.
        for (String skinId : _skinsManager.getSkins())
        {
            Map<ContentType, Map<String, ViewConfigurations>> skinViewConfigurations = new HashMap<>();

            for (String contentTypeId : _contentTypeExtensionPoint.getExtensionsIds())
            {
                ContentType contentType = _contentTypeExtensionPoint.getExtension(contentTypeId);

                // Parse overridden configurations
                List<Pair<Priority, ConfigurationAndPluginName>> overrideConfigurationsFromSkinFolder = _getOverrideConfigurationsFromSkinFolder(skinId, contentType);
                // The skin extension point is queried by skin id and content type id and may give
                // configurations even when the skin folder has no file.
                List<ConfigurationAndPluginName> overrideConfigurationsFromSkinExtensions = _getOverrideConfigurationsFromSkinExtensions(skinId, contentType);

                // Skipping here means the pair gets no entry, so getViewConfigurations and the
                // view lookups fall back to the superclass for it.
                if (overrideConfigurationsFromSkinFolder.isEmpty() && overrideConfigurationsFromSkinExtensions.isEmpty())
                {
                    // No override found for this skin and this content type
                    continue;
                }

                // Rebuild all parts of ViewConfigurations from different sources (this is done by resolving all imported views definition)
                    // 1. Rebuild the view configurations from the view extensions of the content type (without the overrides nor the children that override them)
                Map<String, ViewConfigurations> viewConfigurationsFromContentTypeExtensions = contentType.getViewConfigurationsFromExtensions();
                    // 2. Apply the overrides, according to their priority
                        // 2.1 - First apply low priority override
                List<ConfigurationAndPluginName> lowPriorityOverrideConfiguration = _filterOverrideConfigurationsFromSkinFolder(overrideConfigurationsFromSkinFolder, Priority.LOW);
                // Only the LOW entries from the skin folder take part in this step, converted to
                // view configurations applicable to this content type.
                Map<String, ViewConfigurations> lowPriorityOverrideViewConfigurations = _contentTypesParserHelper.getApplicableViewConfigurations(contentType, lowPriorityOverrideConfiguration);
                // Each merge takes the previous result as base and applies the next source on top,
                // so precedence rises from step 1 to step 2.4: extensions, low skin-folder
                // overrides, skin extension point, project override folder, high skin-folder
                // overrides.
                Map<String, ViewConfigurations> merge1 = _contentTypesParserHelper.mergeViewConfigurationsWithOverrides(viewConfigurationsFromContentTypeExtensions, lowPriorityOverrideViewConfigurations);
                        // 2.2 - Apply override form skin extension point
                Map<String, ViewConfigurations> viewConfigurationsFromOverrideSkinExtension = _contentTypesParserHelper.getApplicableViewConfigurations(contentType, overrideConfigurationsFromSkinExtensions);
                // Configurations contributed through the skin extension point rank above LOW
                // skin-folder files but below the project override folder.
                Map<String, ViewConfigurations> merge2 = _contentTypesParserHelper.mergeViewConfigurationsWithOverrides(merge1, viewConfigurationsFromOverrideSkinExtension);
                        // 2.3 - Apply override from the project, ie _override folder
                Map<String, ViewConfigurations> projectViewConfigurations = contentType.getViewConfigurationsFromOverrideFolder();
                // The project override folder is merged into the skin result too, so a
                // skin-specific view still carries project overrides unless a HIGH skin file
                // overrides them again.
                Map<String, ViewConfigurations> merge3 = _contentTypesParserHelper.mergeViewConfigurationsWithOverrides(merge2, projectViewConfigurations);
                        // 2.4 - Apply high priority overrides
                List<ConfigurationAndPluginName> highPriorityOverrideConfigurations = _filterOverrideConfigurationsFromSkinFolder(overrideConfigurationsFromSkinFolder, Priority.HIGH);
                // HIGH is the default priority of a skin-folder file, so a file without a priority
                // attribute ends up here and wins over every other source.
                Map<String, ViewConfigurations> highPriorityOverrideViewConfigurations = _contentTypesParserHelper.getApplicableViewConfigurations(contentType, highPriorityOverrideConfigurations);
                // merge4 is the full configuration map for this content type in this skin, not
                // only the overridden views.
                Map<String, ViewConfigurations> merge4 = _contentTypesParserHelper.mergeViewConfigurationsWithOverrides(merge3, highPriorityOverrideViewConfigurations);

                // Keep only overriding configurations
                skinViewConfigurations.put(contentType, merge4);
            }

            // Only skins with at least one overridden content type get an entry;
            // _isThereOverridesForContentTypeInSkin and parseViews rely on this.
            if (!skinViewConfigurations.isEmpty())
            {
                _skinsViewConfigurations.put(skinId, skinViewConfigurations);
            }
        }
    }

    /**
     * Reads the skin-folder override file for one content type from the skin and each of its
     * parent skins, tagging each one with its priority.
     */
    private List<Pair<Priority, ConfigurationAndPluginName>> _getOverrideConfigurationsFromSkinFolder(String skinId, ContentType contentType) throws ConfigurationException
    {
        List<Pair<Priority, ConfigurationAndPluginName>> overriddenConfigurations = new ArrayList<>();

        // For a content type with id "foo.bar" this yields
        // "content-types-views/_override/foo.bar.xml", looked up in each skin's raw folder.
        String filePath = "content-types-views/_override/" + contentType.getId() + ".xml";

        // Get the skin and the parent skin that are overrides by the current skin
        Skin skin = _skinsManager.getSkin(skinId);
        // A missing file in one skin of the chain is simply skipped; only existing files add an
        // entry, so the list may be empty.
        for (Skin skinOrParentSkin : _skinsManager.getSkinAndParents(skin))
        {
            // Each configuration will be prepared for a merge. Thus, navigate from the less priority overridden configuration to the less prior
            Source src = null;
            try
            {
                String confFileUri = "skin-raw:" + skinOrParentSkin.getId() + "://" + filePath;
                src = _srcResolver.resolveURI(confFileUri);
                if (src.exists())
                {
                    try (InputStream is = src.getInputStream())
                    {
                        // The file is fully parsed before any check, so malformed XML also ends in
                        // the catch below.
                        Configuration configuration = new DefaultConfigurationBuilder(true).build(is);
                        for (Configuration child : configuration.getChildren())
                        {
                            // Any root child not named "view" rejects the whole file; that
                            // exception is itself caught and wrapped below.
                            if (!"view".equals(child.getName()))
                            {
                                throw new ConfigurationException("The overridden configuration at content-types-views/_override/" + contentType.getId() + ".xml for skin '" + skinOrParentSkin.getId() + "' should contain onlmy view overrides");
                            }
                        }

                        // The attribute is upper-cased before Priority.valueOf, so "low" or "Low"
                        // give LOW, absent gives HIGH, and any other text such as "medium" throws
                        // IllegalArgumentException, which is wrapped below.
                        String priorityAsString = configuration.getAttribute("priority", "high");
                        Priority priority = Priority.valueOf(priorityAsString.toUpperCase());
                        // Plugin name "skin.<id>" records which skin in the chain supplied this
                        // configuration.
                        overriddenConfigurations.add(new ImmutablePair<>(priority, new ConfigurationAndPluginName(configuration, "", "skin." + skinOrParentSkin.getId())));
                    }
                }
            }
            catch (Exception e)
            {
                // Every failure, including the ConfigurationException thrown above, is rewrapped;
                // this message names the requested skin, while the file that failed may belong to
                // a parent skin.
                throw new ConfigurationException("Unable to parse overridden configuration for content type '" + contentType.getId() + "' and skin '" + skinId + "' at /content-types-views/_override/" + contentType.getId() + ".xml", e);
            }
            finally
            {
                // Runs on every path, including after an exception, so each resolved source is
                // released once per skin in the chain.
                _srcResolver.release(src);
            }
        }

        // Returns the entries in the reverse of the order getSkinAndParents gave; the priority
        // filter keeps this order, so it is the order in which same-priority files reach the
        // merge.
        return overriddenConfigurations.reversed();
    }

    /**
     * Keeps the pairs of the requested priority in their list order and drops the priority tag.
     */
    private List<ConfigurationAndPluginName> _filterOverrideConfigurationsFromSkinFolder(List<Pair<Priority, ConfigurationAndPluginName>> configurations, Priority priority)
    {
        return configurations.stream()
            .filter(pair -> priority.equals(pair.getLeft()))
            .map(Pair::getRight)
            .toList();
    }

    private List<ConfigurationAndPluginName> _getOverrideConfigurationsFromSkinExtensions(String skinId, ContentType contentType)
    {
        return _skinContentTypeOverridesExtensionPoint.getOverrideConfigurations(skinId, contentType.getId());
    }

    /**
     * Returns the merged skin configurations only when the context is a web context carrying a
     * skin id and that skin overrides this content type. For example, skin "demo" with no override
     * for "foo.bar" gets the superclass result, as does any non-web context.
     */
    @Override
    public Map<String, ViewConfigurations> getViewConfigurations(ContentType contentType, ViewParserContext context)
    {
        if (context instanceof WebViewParserContext webContext &&  webContext.getSkinId().isPresent())
        {
            Map<ContentType, Map<String, ViewConfigurations>> skinViewConfigurations = _skinsViewConfigurations.get(webContext.getSkinId().get());
            if (skinViewConfigurations != null && skinViewConfigurations.containsKey(contentType))
            {
                return skinViewConfigurations.get(contentType);
            }
        }

        return super.getViewConfigurations(contentType, context);
    }

    @Override
    public void parseViews() throws ConfigurationException
    {
        // General views are parsed first; the loop only builds extra views for skins that have
        // overrides.
        super.parseViews();

        for (String skinId : _skinsViewConfigurations.keySet())
        {
            Map<ContentType, Map<String, ViewConfigurations>> contentTypesViewConfigurations = _skinsViewConfigurations.get(skinId);
            // Parsing runs with a context carrying the skin id, so skin-aware lookups such as
            // getViewConfigurations answer with this skin's configurations.
            ViewParserContext viewParserContext = WebViewParserContext.newInstance().withSkinId(skinId);

            Map<ContentType, Map<String, View>> contentTypesViews = new HashMap<>();
            for (ContentType contentType : contentTypesViewConfigurations.keySet())
            {
                Map<ContentType, Map<String, View>> contentTypeViews = _parseContentTypeViews(skinId, contentType, viewParserContext);
                // A type reached from two overridden ancestors is parsed twice, and the later
                // putAll replaces the earlier entry for it.
                contentTypesViews.putAll(contentTypeViews);
            }

            // The stored map always holds at least every overridden type, since each parse adds an
            // entry for its own type.
            _skinsViews.put(skinId, contentTypesViews);
        }
    }

    /**
     * Builds the views of one type in a skin's context, then recurses into each direct child that
     * the skin does not override, returning one map for the whole subtree.
     */
    private Map<ContentType, Map<String, View>> _parseContentTypeViews(String skinId, ContentType contentType, ViewParserContext viewParserContext) throws ConfigurationException
    {
        Map<ContentType, Map<String, View>> contentTypeViews = new HashMap<>();

        // Insertion order follows the key order of the merged configurations, so views keep that
        // order.
        Map<String, View> views = new LinkedHashMap<>();

        // Merges this type's configurations with those of its supertypes under the skin context
        // before each view is parsed.
        Map<String, ViewConfigurationsByType> viewConfigurations = _contentTypesParserHelper.mergeViewConfigurationsFromCurrentTypeAndSuperTypes(contentType, viewParserContext);
        for (String viewName : viewConfigurations.keySet())
        {
            ViewConfigurationsByType viewConfigurationsByType = viewConfigurations.get(viewName);
            // create the view for the given content type
            View view = _contentTypesParserHelper.parseView(contentType, viewConfigurationsByType, viewParserContext);

            views.put(viewName, view);
        }
        // The type gets an entry even when it has no views, an empty map in that case.
        contentTypeViews.put(contentType, views);

        for (ContentType child : _getContentTypeChildren(contentType))
        {
            if (!_isThereOverridesForContentTypeInSkin(skinId, child))
            {
                // A child without overrides of its own inherits the skin's views: parse it and its descendants.
                // An overridden child is parsed, with its descendants, by its own entry in parseViews
                Map<ContentType, Map<String, View>> childViews = _parseContentTypeViews(skinId, child, viewParserContext);
                contentTypeViews.putAll(childViews);
            }
        }

        return contentTypeViews;
    }

    /**
     * Scans every registered content type and keeps those listing this type among their direct
     * supertypes; grandchildren are reached only through the recursion in _parseContentTypeViews.
     */
    private List<ContentType> _getContentTypeChildren(ContentType contentType)
    {
        List<ContentType> children = new ArrayList<>();

        for (String childId : _contentTypeExtensionPoint.getExtensionsIds())
        {
            ContentType child = _contentTypeExtensionPoint.getExtension(childId);
            if (ArrayUtils.contains(child.getSupertypeIds(), contentType.getId()))
            {
                children.add(child);
            }
        }

        return children;
    }

    private boolean _isThereOverridesForContentTypeInSkin(String skinId, ContentType contentType)
    {
        // True only when the skin has an entry and that entry holds this content type, as filled
        // by initializeViewConfigurations.
        return _skinsViewConfigurations.containsKey(skinId) && _skinsViewConfigurations.get(skinId).containsKey(contentType);
    }

    /**
     * Resolve the references in the views overridden for the skins
     * @throws ConfigurationException if a reference can not be resolved
     */
    public void resolveViewReferences() throws ConfigurationException
    {
        // Works on the views built by parseViews, so it finds nothing to resolve if parseViews has
        // not run; each view is resolved in a context carrying its own skin id.
        for (String skinId : _skinsViews.keySet())
        {
            Map<ContentType, Map<String, View>> contentTypesViews = _skinsViews.get(skinId);
            ViewParserContext context = WebViewParserContext.newInstance().withSkinId(skinId);
            for (ContentType contentType : contentTypesViews.keySet())
            {
                Map<String, View> views = contentTypesViews.get(contentType);

                for (String viewName : views.keySet())
                {
                    View view = views.get(viewName);
                    _contentTypesParserHelper.resolveViewReferences(contentType, view, viewName, context);
                }
            }
        }
    }

    /**
     * A null context, a non-web context, a web context without skin id, or a skin without that
     * view all fall through to the superclass with the same context.
     */
    @Override
    public View getContentTypeView(ContentType contentType, String viewName, ViewParserContext context)
    {
        return Optional.ofNullable(context)
            // if the context is a WebViewParserContext
            .filter(WebViewParserContext.class::isInstance)
            .map(WebViewParserContext.class::cast)
            .map(webContext -> webContext.getSkinId())
            // with a skin id
            .filter(Optional::isPresent).map(Optional::get)
            // try to return the view overridden for the skin of the provided context and the provided content type, if any
            .map(skinId -> _getSkinView(skinId, contentType, viewName))
            .filter(Optional::isPresent).map(Optional::get)
            // else, return the general view
            .orElseGet(() -> super.getContentTypeView(contentType, viewName, context));
    }

    /**
     * The result is the superclass's set plus the content type ids the skin extension point
     * reports as overridden.
     */
    @Override
    public Set<String> getOverriddenContentTypes()
    {
        Set<String> overriddenContentTypes = super.getOverriddenContentTypes();
        overriddenContentTypes.addAll(_skinContentTypeOverridesExtensionPoint.getOverriddenContentTypes());
        return overriddenContentTypes;
    }

    @Override
    public View getView(String viewName, String[] contentTypeIds, String[] mixinIds)
    {
        // The site name comes from the current request; a blank name or an unknown site skips the
        // skin path and uses the superclass view.
        Request request = ContextHelper.getRequest(_context);
        String siteName = WebHelper.getSiteName(request);

        Optional<View> skinView = Optional.empty();
        if (StringUtils.isNotBlank(siteName))
        {
            if (_siteManager.hasSite(siteName))
            {
                Site site = _siteManager.getSite(siteName);
                String skinId = site.getSkinId();
                // The views are joined in array order, so the key keeps the order of the ids.
                CacheKey cacheKey = CacheKey.of(skinId, List.of(contentTypeIds), List.of(mixinIds), viewName);

                // Empty results are cached as well, so combinations with no skin override also
                // skip the override check on later calls. List.of requires both id arrays and all
                // their elements to be non-null.
                skinView = _getViewCache().get(cacheKey, __ -> _getSkinView(skinId, viewName, contentTypeIds, mixinIds));
            }
        }

        // When the cached value is empty, the general joined view from the superclass is returned
        // and is not cached here.
        return skinView.orElseGet(() -> super.getView(viewName, contentTypeIds, mixinIds));
    }

    /**
     * Builds a joined view only when at least one of the types has this view overridden for the
     * skin. For example, ids [A, B], mixins [M], and an override only for B give the general A
     * view, the skin B view and the general M view, joined in that order.
     */
    private Optional<View> _getSkinView(String skinId, String viewName, String[] contentTypeIds, String[] mixinIds)
    {
        if (_isViewOverridden(skinId, contentTypeIds, mixinIds, viewName))
        {
            ViewParserContext context = WebViewParserContext.newInstance().withSkinId(skinId);
            List<View> views = new ArrayList<>();
            for (String contentTypeId : contentTypeIds)
            {
                ContentType contentType = _contentTypeExtensionPoint.getExtension(contentTypeId);
                // getContentTypeView picks the skin's view for this type when it exists and the
                // general view otherwise, so non-overridden types still contribute.
                views.add(getContentTypeView(contentType, viewName, context));
            }
            for (String mixinId : mixinIds)
            {
                ContentType mixin = _contentTypeExtensionPoint.getExtension(mixinId);
                views.add(getContentTypeView(mixin, viewName, context));
            }

            return Optional.of(_contentTypesHelper.joinViews(views));
        }
        else
        {
            return Optional.empty();
        }
    }

    /**
     * The first type or mixin with an overridden view of this name decides; content types are
     * checked before mixins.
     */
    private boolean _isViewOverridden(String skinId, String[] contentTypeIds, String[] mixinIds, String viewName)
    {
        if (_skinsViews.containsKey(skinId))
        {
            Map<ContentType, Map<String, View>> contentTypesViews = _skinsViews.get(skinId);

            for (String contentTypeId : contentTypeIds)
            {
                if (_isViewOverridden(contentTypeId, viewName, contentTypesViews))
                {
                    return true;
                }
            }

            for (String mixinId : mixinIds)
            {
                if (_isViewOverridden(mixinId, viewName, contentTypesViews))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean _isViewOverridden(String contentTypeId, String viewName, Map<ContentType, Map<String, View>> views)
    {
        ContentType contentType = _contentTypeExtensionPoint.getExtension(contentTypeId);
        // The ContentType object is the map key, so this finds the view when the extension point
        // returns an object equal to the one stored during parseViews.
        return views.containsKey(contentType) && views.get(contentType).containsKey(viewName);
    }

    /**
     * Walks skin, then content type, then view name, and returns empty at the first level that has
     * no entry.
     */
    private Optional<View> _getSkinView(String skinId, ContentType contentType, String viewName)
    {
        Optional<View> skinView = Optional.empty();

        if (_skinsViews.containsKey(skinId))
        {
            Map<ContentType, Map<String, View>> skinViews = _skinsViews.get(skinId);
            if (skinViews.containsKey(contentType))
            {
                Map<String, View> contentTypeViews = skinViews.get(contentType);
                if (contentTypeViews.containsKey(viewName))
                {
                    skinView = Optional.of(contentTypeViews.get(viewName));
                }
            }
        }

        return skinView;
    }

    private Cache<CacheKey, Optional<View>> _getViewCache()
    {
        // Same name as in _createCaches; without that cache having been created, this lookup has
        // nothing to return.
        return _cacheManager.get(__VIEW_CACHE);
    }

    /**
     * Ranks of a skin-folder override: LOW is merged before the skin extension point, HIGH after
     * the project override folder.
     */
    private enum Priority
    {
        HIGH,
        LOW
    }

    /**
     * Cache key made of skin id, content type id list, mixin id list and view name, built only
     * through of since the constructor is private.
     */
    static final class CacheKey extends AbstractCacheKey
    {
        private CacheKey(String skinId, List<String> contentTypeIds, List<String> mixinIds, String viewName)
        {
            super(skinId, contentTypeIds, mixinIds, viewName);
        }

        static CacheKey of(String skinId, List<String> contentTypeIds, List<String> mixinIds, String viewName)
        {
            return new CacheKey(skinId, contentTypeIds, mixinIds, viewName);
        }
    }

}
