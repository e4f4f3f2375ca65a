/*
 * Exercises the page, widget, script and settings services on a Spring context built from
 * CdeConfiguration, with the system property toroesb.home pointed at a JUnit temp directory for
 * the whole class. The context and the three service fields are static and shared by every test,
 * so pages, widgets and scripts saved by one test stay in the store for the others; the tests
 * therefore use distinct names. The restart test replaces the context and the service fields with
 * a fresh context over the same directory, and stop() closes whichever context is current at the
 * end. Each test saves through a service, reads back through finders and filters, and checks
 * export file names and import round trips.
 */
package io.toro.cde.core;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.toro.cde.annotation.CdeTransactional;
import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.Operator;
import io.toro.cde.core.page.Document;
import io.toro.cde.core.page.Page;
import io.toro.cde.core.page.PageRepository;
import io.toro.cde.core.page.PageService;
import io.toro.cde.core.page.PageServiceException;
import io.toro.cde.core.page.note.Note;
import io.toro.cde.core.processor.CompilerManager;
import io.toro.cde.core.processor.Processor;
import io.toro.cde.core.script.Script;
import io.toro.cde.core.script.ScriptService;
import io.toro.cde.core.settings.Settings;
import io.toro.cde.core.settings.SettingsService;
import io.toro.cde.core.widget.Widget;
import io.toro.cde.core.widget.WidgetContainer;
import io.toro.cde.core.widget.WidgetService;
import io.toro.cde.core.widget.WidgetServiceException;
import io.toro.cde.core.widget.WidgetStdSerializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The CDE services on a context from CdeConfiguration over a temp home.
 */
class CdeServicesTest {

    /**
     * Captured when the class loads, before start() overwrites the property, so stop() can put the
     * old value back or clear it if there was none.
     */
    static final String previousHome = System.getProperty("toroesb.home");
    @TempDir
    static Path home;
    /**
     * Reassigned by the restart test, so later tests and stop() work with whichever context is
     * current.
     */
    static AnnotationConfigApplicationContext context;
    static PageService pages;
    static WidgetService widgets;
    static ScriptService scripts;

    @BeforeAll
    static void start() {
        context = start(home);
        pages = context.getBean(PageService.class);
        widgets = context.getBean(WidgetService.class);
        scripts = context.getBean(ScriptService.class);
    }

    /**
     * Sets the property before constructing the context because this Spring constructor refreshes
     * the context at once, so anything reading toroesb.home during startup already sees the temp
     * home.
     */
    static AnnotationConfigApplicationContext start(Path home) {
        System.setProperty("toroesb.home", home.toString());
        return new AnnotationConfigApplicationContext(CdeConfiguration.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        restoreHome(previousHome);
    }

    /**
     * A null previous value means the property was absent before the tests, so it is cleared
     * rather than set.
     */
    static void restoreHome(String previous) {
        if (previous == null) {
            System.clearProperty("toroesb.home");
        } else {
            System.setProperty("toroesb.home", previous);
        }
    }

    /**
     * Builds a widget with version 1.0 and one markdown file whose content is "# " plus the name;
     * the widgets test later reads "# card" back from an imported widget.
     */
    static Widget widget(String name) {
        return Widget.builder().name(name).meta(new CdeModel.Meta("1.0"))
                .files(ImmutableMap.of("markdown", new CdeModel.File("# " + name))).build();
    }

    /**
     * The contents are copied into an ArrayList because List.of returns an immutable list; the
     * copy lets the document's contents be changed after building.
     */
    static Page page(String name, Object... contents) {
        return Page.builder().name(name).path("/" + name).meta(new CdeModel.Meta("1.0-beta"))
                .document(Document.builder().contents(new ArrayList<>(List.of(contents))).build()).build();
    }

    /**
     * Builds a filter of a single relation; for example where(LIKE, "path", "/h%") matches paths
     * starting with /h. The right side holds one value, two for BETWEEN, or several for IN.
     */
    static Filter where(Operator.Relational operator, String left, Object... right) {
        return Filter.builder().condition(Filter.Condition.create(Filter.Condition.Relation.create(operator, left, right))).build();
    }

    @Test
    void pagesKeepTheirWidgetsStrippedAndAreThereAfterARestart() {
        // Saves a page holding a top-level widget and a container with another widget; saving the
        // page also saves both widgets, since both are found by name right after.
        Page saved = pages.savePage(page("home", widget("w-top"), new WidgetContainer(new ArrayList<>(List.of(widget("w-inner"))))));

        Widget top = widgets.findWidgetByName("w-top");
        assertNotNull(widgets.findWidgetByName("w-inner"));
        Page found = pages.findPageById(saved.getId());
        // A widget read back from the saved page carries only the id of the stored widget: name
        // and files are null, so the full widget has to be fetched through the widget service.
        Widget stripped = (Widget) found.getDocument().getContents().get(0);
        assertEquals(top.getId(), stripped.getId());
        assertNull(stripped.getName());
        assertNull(stripped.getFiles());
        // A widget nested in a container is reduced the same way and keeps the id of the stored
        // w-inner.
        Widget inner = (Widget) ((WidgetContainer) found.getDocument().getContents().get(1)).getContents().get(0);
        assertEquals(widgets.findWidgetByName("w-inner").getId(), inner.getId());

        assertEquals(saved.getId(), pages.findPageByName("home").getId());
        assertEquals(saved.getId(), pages.findPageByPath("/home").getId());
        // An unknown path or an empty name gives null rather than an exception.
        assertNull(pages.findPageByPath("/none"));
        assertNull(pages.findPageByName(""));
        // Among all the paths the tests save, only /home starts with /h, so the result is exactly
        // one name.
        assertEquals(List.of("home"), names(pages.findPages(where(Operator.Relational.LIKE, "path", "/h%"))));

        // Closing and reopening over the same home shows the page outlives the context; the static
        // fields are reassigned so the remaining tests use the new beans.
        context.close();
        context = start(home);
        pages = context.getBean(PageService.class);
        widgets = context.getBean(WidgetService.class);
        scripts = context.getBean(ScriptService.class);
        assertEquals("/home", pages.findPageById(saved.getId()).getPath());
    }

    @Test
    void pageRulesAndDeletion() {
        // A page needs no document. Name and path are each unique, so reusing either one of an
        // existing page fails with PageServiceException.
        Page noDocument = pages.savePage(Page.builder().name("plain").path("/a/plain").build());
        assertNotNull(noDocument.getId());
        assertThrows(PageServiceException.class, () -> pages.savePage(Page.builder().name("plain").path("/other").build()));
        assertThrows(PageServiceException.class, () -> pages.savePage(Page.builder().name("other").path("/a/plain").build()));
        // An empty path, one without a leading slash and one ending in a slash are all argument
        // errors, as is a page with no name.
        for (String path : new String[] {"", "a", "/a/"}) {
            assertThrows(IllegalArgumentException.class, () -> pages.savePage(Page.builder().name("x").path(path).build()));
        }
        assertThrows(IllegalArgumentException.class, () -> pages.savePage(Page.builder().path("/x").build()));

        // Repository calls run in a transaction of the manager named by
        // CdeTransactional.TRANSACTION_MANAGER; ImmutableList.copyOf reads the whole result inside
        // the transaction before it ends.
        TransactionTemplate transaction = new TransactionTemplate(context.getBean(CdeTransactional.TRANSACTION_MANAGER, PlatformTransactionManager.class));
        assertEquals(List.of("plain"), transaction.execute(status -> names(ImmutableList.copyOf(
                context.getBean(PageRepository.class).findAll(FluentIterable.from(List.of(noDocument.getId())))))));
        // Deleting returns true once and false when the id is already gone; afterwards the freed
        // name and path can be saved again.
        assertTrue(pages.deletePageById(noDocument.getId()));
        assertNull(pages.findPageById(noDocument.getId()));
        assertFalse(pages.deletePageById(noDocument.getId()));
        assertNotNull(pages.savePage(Page.builder().name("plain").path("/a/plain").build()).getId());
    }

    @Test
    void pageNotes() {
        String id = pages.savePage(page("noted")).getId();
        Note first = pages.savePageNote(id, Note.builder().message("first").build());
        Note second = pages.savePageNote(id, Note.builder().message("second").build());
        assertNotNull(first.getId());
        // A note with an existing id replaces that note's message instead of adding a third note.
        pages.savePageNote(id, Note.builder().id(first.getId()).message("first, edited").build());

        assertEquals("first, edited", pages.findPageNoteById(id, first.getId()).getMessage());
        // Filter.none() returns both notes, and the expected order puts the second note ahead of
        // the edited first one.
        assertEquals(List.of("second", "first, edited"), pages.findPageNotes(id, Filter.none()).stream().map(Note::getMessage).collect(Collectors.toList()));
        assertEquals(List.of(second.getId()), pages.findPageNotes(id, where(Operator.Relational.LIKE, "message", "sec%")).stream().map(Note::getId).collect(Collectors.toList()));
        // A note with no message is an argument error.
        assertThrows(IllegalArgumentException.class, () -> pages.savePageNote(id, new Note()));

        assertTrue(pages.deletePageNoteById(id, second.getId()));
        assertFalse(pages.deletePageNoteById(id, second.getId()));
        // One of the two notes remains after the deletion; deletePageNotes then removes every
        // remaining note and returns true, while an unknown page id gives false.
        assertEquals(1, pages.findPageById(id).getNotes().size());
        pages.savePageNote(id, Note.builder().message("third").build());
        assertTrue(pages.deletePageNotes(id));
        assertTrue(pages.findPageById(id).getNotes().isEmpty());
        assertFalse(pages.deletePageNotes("none"));
    }

    @Test
    void pageExportAndImport() {
        Page saved = pages.savePage(page("my-page", widget("w-export")));
        File file = pages.doFetchAndExport(saved.getId());
        // The export file is named page-<name>-<version>.json with hyphens turned into underscores
        // and dots kept, so my-page at 1.0-beta gives page-my_page-1.0_beta.json.
        assertEquals("page-my_page-1.0_beta.json", file.getName());
        assertTrue(pages.getImportablePageFileFilter().accept(file));
        // The import filter accepts the exported file but rejects a name without that page- form.
        assertFalse(pages.getImportablePageFileFilter().accept(new File("my-page.json")));

        // doImport only reads the file: the page has no id yet and its widget keeps its full name,
        // unlike a widget read from a saved page.
        Page imported = pages.doImport(file);
        assertNull(imported.getId());
        assertEquals("w-export", ((Widget) imported.getDocument().getContents().get(0)).getName());
        // Saving the import fails while the original page still holds the name; once that page is
        // deleted the import gets a new id and its widget entry points to the existing w-export
        // widget.
        assertThrows(PageServiceException.class, () -> pages.doImportAndSave(file));
        pages.deletePageById(saved.getId());
        Page again = pages.doImportAndSave(file);
        assertNotEquals(saved.getId(), again.getId());
        assertEquals(widgets.findWidgetByName("w-export").getId(), ((Widget) pages.findPageByName("my-page").getDocument().getContents().get(0)).getId());
    }

    @Test
    void pageSavedWithoutADocumentExports() {
        // Export also works for a page saved without a document, and a version of 1.0 keeps its
        // dot in the name.
        Page saved = pages.savePage(Page.builder().name("bare").path("/bare").meta(new CdeModel.Meta("1.0")).build());
        assertEquals("page-bare-1.0.json", pages.doFetchAndExport(saved.getId()).getName());
    }

    @Test
    void widgets() throws Exception {
        Widget saved = widgets.saveWidget(widget("card"));
        assertNotNull(saved.getId());
        // A second widget with the same name is rejected, but saving the stored widget again
        // through toBuilder keeps its id and succeeds as an update.
        assertThrows(WidgetServiceException.class, () -> widgets.saveWidget(widget("card")));
        assertEquals("card", widgets.saveWidget(saved.toBuilder().build()).getName());
        assertEquals(saved.getId(), widgets.findWidgetById(saved.getId()).getId());
        assertEquals(saved.getId(), widgets.findWidgetByName("card").getId());
        assertEquals(List.of("card"), names(widgets.findWidgets(where(Operator.Relational.EQUAL, "id", saved.getId()))));

        // Widgets export to widget-<name>-<version>.json; importing fails while the widget exists,
        // and after deletion a re-import gets a new id with the markdown content intact.
        File file = widgets.doFetchAndExport(saved.getId());
        assertEquals("widget-card-1.0.json", file.getName());
        assertTrue(widgets.getImportableWidgetFileFilter().accept(file));
        assertThrows(WidgetServiceException.class, () -> widgets.doImportAndSave(file));
        assertTrue(widgets.deleteWidget(saved));
        assertNull(widgets.findWidgetById(saved.getId()));
        Widget imported = widgets.doImportAndSave(file);
        assertNotEquals(saved.getId(), imported.getId());
        assertEquals("# card", imported.getFiles().get("markdown").getContent());
        assertTrue(widgets.deleteWidgetById(imported.getId()));
        // Exporting an id that no longer exists is an argument error, not a
        // WidgetServiceException.
        assertThrows(IllegalArgumentException.class, () -> widgets.doFetchAndExport(imported.getId()));
    }

    @Test
    void widgetSerialization() throws Exception {
        // The files are given in the order zz, markdown, css so the next assertion can show they
        // are written sorted.
        Widget widget = Widget.builder().name("w").files(ImmutableMap.of("zz", new CdeModel.File("z"), "markdown", new CdeModel.File("*hi*"), "css", new CdeModel.File("c"))).build();
        String plain = context.getBean(ObjectMapper.class).writeValueAsString(widget);
        // The context's ObjectMapper writes files sorted by key (css, markdown, zz) and adds no
        // compiled entry.
        assertTrue(plain.contains("\"files\":{\"css\":{\"content\":\"c\"},\"markdown\":{\"content\":\"*hi*\"},\"zz\":"), plain);
        assertFalse(plain.contains("compiled"), plain);

        // An enabled WidgetStdSerializer with the context's CompilerManager adds a compiled map;
        // only the markdown file gets an entry, rendered to HTML, while css and zz get none.
        WidgetStdSerializer serializer = new WidgetStdSerializer();
        serializer.setCompilerManager(context.getBean(CompilerManager.class));
        serializer.setEnabled(true);
        ObjectMapper compiling = new ObjectMapper().registerModule(new SimpleModule().addSerializer(Widget.class, serializer));
        Map<?, ?> compiled = (Map<?, ?>) compiling.convertValue(widget, Map.class).get("compiled");
        assertEquals(Map.of("markdown", "<p><em>hi</em></p>\n"), compiled);
    }

    @Test
    void scripts() throws Exception {
        Script script = scripts.saveScript(Script.builder().name("job").meta(new CdeModel.Meta("2.0"))
                .file("main.groovy", new CdeModel.File("println 'hi'\nreturn 1")).build());
        assertEquals(script.getId(), scripts.findScriptByName("job").getId());
        // IN with two values matches only the script named job, as no script named other is saved.
        assertEquals(List.of("job"), names(scripts.findScripts(where(Operator.Relational.IN, "name", "job", "other"))));

        File dir = scripts.doFetchAndExport(script.getId());
        // Scripts export to a directory named script-<name>-<id>-<version>, with hyphens in the id
        // and the dot in 2.0 replaced by underscores.
        assertEquals("script-job-" + script.getId().replace('-', '_') + "-2_0", dir.getName());
        assertTrue(Files.readAllLines(dir.toPath().resolve("main.groovy")).get(0).matches("/\\*\\{.*}\\*/"));
        // Neither the stored content nor the script object passed to doExport gets that header
        // line; it exists only in the exported file.
        assertEquals("println 'hi'\nreturn 1", scripts.findScriptById(script.getId()).getFiles().get("main.groovy").getContent());
        Script fetched = scripts.findScriptById(script.getId());
        scripts.doExport(fetched);
        assertEquals("println 'hi'\nreturn 1", fetched.getFiles().get("main.groovy").getContent());

        assertTrue(scripts.deleteScriptById(script.getId()));
        assertTrue(scripts.findScripts().stream().noneMatch(s -> s.getId().equals(script.getId())));
        // Importing the directory after deletion restores the name, but the content lines come
        // back joined by the platform line separator rather than the original \n.
        Script imported = scripts.doImportAndSave(dir);
        assertEquals("job", imported.getName());
        assertEquals("println 'hi'" + System.lineSeparator() + "return 1", scripts.findScriptById(imported.getId()).getFiles().get("main.groovy").getContent());
    }

    @Test
    void settings() {
        // The active settings list at least the page, script, widget and notes endpoints, no
        // frameworks, exactly one html processor for markdown, and /login as loginUrl.
        Settings settings = context.getBean(SettingsService.class).getActiveSettings();
        assertTrue(settings.getEndpoints().containsAll(List.of("page", "script", "widget", "notes")));
        assertTrue(settings.getFrameworks().isEmpty());
        Processor markdown = Processor.builder().language("markdown").mode("md").ext("md").type("html").optionTypes(java.util.Set.of()).build();
        assertEquals(Map.of("html", List.of(markdown)), Map.of("html", List.copyOf(settings.getProcessors().get("html"))));
        assertEquals("/login", settings.getEntries().get("loginUrl"));
    }

    /**
     * Names are kept in the collection's iteration order, so list assertions on them also check
     * ordering.
     */
    static List<String> names(java.util.Collection<? extends CdeModel> models) {
        return models.stream().map(CdeModel::getName).collect(Collectors.toList());
    }
}
