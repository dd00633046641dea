package org.daltalia.web.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.cms.content.DefaultContentViewProvider;
import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.runtime.model.ViewParserContext;
import org.daltalia.web.WebPluginStart;
import org.daltalia.web.contenttype.WebViewParserContext;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the skins' views, on the program built by its start
 */
public class WebContentViewProviderTest
{
    private static final File __EXAMPLE = new File("example");
    private static final ViewParserContext __DARK = WebViewParserContext.newInstance().withSkinId("dark");
    private static final String[] __PAGE = {"page"};
    private static final String[] __TAGGED = {"tagged"};

    /** Folders of the invalid applications */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private ServiceManager _manager;

    private WebContentViewProvider _start(File folder, String siteName) throws Exception
    {
        _manager = WebPluginStart.start(folder, siteName);
        return (WebContentViewProvider) _manager.lookup(DefaultContentViewProvider.ROLE);
    }

    private ContentType _type(String id) throws Exception
    {
        return ((ContentTypeExtensionPoint) _manager.lookup(ContentTypeExtensionPoint.ROLE)).getExtension(id);
    }

    /** An application with a type t of a view v and a skin s whose override file of t is given */
    private File _application(String overrideFile) throws Exception
    {
        Path folder = _folder.newFolder().toPath();
        Files.writeString(folder.resolve("app.xml"), "<app><content-types><content-type id='t'><view name='v'/></content-type></content-types><skins><skin id='s'/></skins></app>");
        Path file = Files.createDirectories(folder.resolve("skins/s/content-types-views/_override")).resolve("t.xml");
        Files.writeString(file, overrideFile);
        return folder.toFile();
    }

    /** Low overrides, the skin extension, the project folder, then high overrides (the default), parent skins before the skin */
    @Test
    public void testOverridesApplyInOrder() throws Exception
    {
        WebContentViewProvider provider = _start(__EXAMPLE, "www");
        Map<String, List<String>> expected = Map.of("page", List.of("extension", "project", "base", "dark"), "tagged", List.of("dark-tags", "skin-tags"));
        for (String id : expected.keySet())
        {
            List<String> overrides = provider.getViewConfigurations(_type(id), __DARK).get("main").overrides().stream()
                .map(configuration -> configuration.getChild("item").getAttribute("ref", null))
                .toList();
            assertEquals(expected.get(id), overrides);
        }
    }

    /** The request's site gets its skin's view, types then mixins, cached; no known site gets the general view */
    @Test
    public void testGetViewForRequestSite() throws Exception
    {
        WebContentViewProvider provider = _start(__EXAMPLE, "www");
        assertEquals(List.of("dark", "teaser", "skin-tags"), provider.getView("main", __PAGE, __TAGGED).getItems());
        assertSame(provider.getView("main", __PAGE, __TAGGED), provider.getView("main", __PAGE, __TAGGED));

        for (String siteName : new String[] {"", "nowhere"})
        {
            assertEquals(List.of("project", "summary", "tags"), _start(__EXAMPLE, siteName).getView("main", __PAGE, __TAGGED).getItems());
        }
    }

    /** A null context, a context without skin or a type not overridden in the skin get the general views */
    @Test
    public void testGeneralViewsOutsideSkin() throws Exception
    {
        WebContentViewProvider provider = _start(__EXAMPLE, "www");
        for (ViewParserContext context : Arrays.asList(null, WebViewParserContext.newInstance()))
        {
            assertEquals(List.of("project", "summary"), provider.getContentTypeView(_type("page"), "main", context).getItems());
            assertEquals(1, provider.getViewConfigurations(_type("page"), context).get("main").overrides().size());
        }

        ViewParserContext base = WebViewParserContext.newInstance().withSkinId("base");
        assertSame(provider.getContentTypeView(_type("tagged"), "main", null), provider.getContentTypeView(_type("tagged"), "main", base));
        assertSame(provider.getViewConfigurations(_type("tagged"), null), provider.getViewConfigurations(_type("tagged"), base));
    }

    /** Children and grandchildren of an overridden type get the skin's views, references to the skin's views */
    @Test
    public void testDescendantsGetSkinViews() throws Exception
    {
        WebContentViewProvider provider = _start(__EXAMPLE, "www");
        for (String id : new String[] {"article", "news"})
        {
            assertEquals(List.of("dark", "byline", "teaser"), provider.getContentTypeView(_type(id), "main", __DARK).getItems());
        }
    }

    /** The project override folder's types and the skin extension's */
    @Test
    public void testOverriddenContentTypes() throws Exception
    {
        assertEquals(Set.of("page", "article", "tagged"), _start(__EXAMPLE, "www").getOverriddenContentTypes());
    }

    /** A reference to an unknown view, a child other than view or another priority stops the start */
    @Test
    public void testInvalidOverridesStopStart() throws Exception
    {
        ConfigurationException exception = assertThrows(ConfigurationException.class, () -> _start(_application("<c><view name='v'><view ref='w'/></view></c>"), "x"));
        assertTrue(exception.getMessage().contains("'w'"));

        for (String overrideFile : new String[] {"<c><item ref='a'/></c>", "<c priority='medium'/>"})
        {
            exception = assertThrows(ConfigurationException.class, () -> _start(_application(overrideFile), "x"));
            assertTrue(exception.getMessage().contains("content type 't' and skin 's'"));
        }
    }
}
