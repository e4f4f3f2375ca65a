/*
 * Stores pages through a repository, saves the widgets embedded in each page's document before the
 * page itself, manages the notes held by a page, and converts pages to and from JSON files. Spring
 * fills the collaborators, and afterPropertiesSet must then run before savePage or doExport,
 * because it creates the temp directory and the composed widget function those methods use.
 * Successful saves and deletes publish a PageModifiedEvent. The object mapper and widget service
 * are optional, and the import and export methods check for them before doing any work.
 */
package io.toro.cde.core.page;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import io.toro.cde.annotation.CdeTransactional;
import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.Names;
import io.toro.cde.core.common.Operator;
import io.toro.cde.core.common.util.Collections2;
import io.toro.cde.core.page.note.Note;
import io.toro.cde.core.page.note.NoteService;
import io.toro.cde.core.widget.Widget;
import io.toro.cde.core.widget.WidgetContainer;
import io.toro.cde.core.widget.WidgetService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.util.FileSystemUtils;

/**
 * As a Spring bean, setApplicationEventPublisher is called before afterPropertiesSet, and destroy
 * is called at context shutdown to remove the export directory.
 */
public class PageServiceImpl implements ApplicationEventPublisherAware,
        InitializingBean,
        DisposableBean,
        PageService {

    private static final Logger logger = LoggerFactory.getLogger(PageServiceImpl.class);

    /**
     * Joins filename segments with a dash, which is why generateFilename turns dashes inside name
     * and version into underscores so the three segments stay distinct.
     */
    private static final Joiner DASH = Joiner.on("-");
    private static final String exportFileExtension = ".json";

    private final PageRepository pageRepository;
    private WidgetService widgetService;
    private NoteService noteService;

    /**
     * Created in afterPropertiesSet and deleted recursively in destroy; every exported file is
     * written here.
     */
    private Path tmpDir;
    private ObjectMapper objectMapper;
    /**
     * Functions.compose(g, f) applies f first, so each widget is persisted or looked up before its
     * copy is stripped; stays null until afterPropertiesSet runs.
     */
    private Function<Widget, Widget> saveAndStripWidgetFunction;
    /**
     * Checked for null at startup; savePage and deletePageById publish through it without checking
     * again.
     */
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    public PageServiceImpl(PageRepository pageRepository,
                           NoteService noteService) {
        this.pageRepository = pageRepository;
        this.noteService = noteService;
    }

    /**
     * Optional; when it is absent, doImport and doExport fail with IllegalStateException instead
     * of a null dereference.
     */
    @Autowired(required = false)
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Optional; doFetchAndExport checks it explicitly before loading document contents.
     */
    @Autowired(required = false)
    public void setWidgetService(WidgetService widgetService) {
        this.widgetService = widgetService;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Failing here stops bean creation, so a missing publisher is caught at startup rather
        // than on the first save.
        Preconditions.checkState(eventPublisher != null, "ApplicationEventPublisher must be set");

        // create a temp dir for pages
        tmpDir = Files.createTempDirectory("pages");

        // create a function that composes saving then stripping functions
        saveAndStripWidgetFunction = Functions.compose(new WidgetPropertyStrippingFunction(), new WidgetPersistingFunction());
    }

    @Override
    @CdeTransactional
    public Collection<Page> findPages() {
        return findPages(Filter.none());
    }

    /**
     * Any repository exception is logged and replaced by an empty list, so callers cannot tell a
     * failed query from one with no matches.
     */
    @Override
    @CdeTransactional
    public Collection<Page> findPages(Filter filter) {
        try {
            return ImmutableList.copyOf(pageRepository.findAll(filter));
        } catch (Exception ex) {
            logger.warn("An error encountered while querying repository", ex);
            return ImmutableList.of();
        }
    }

    @Override
    @CdeTransactional
    public Page findPageByName(final String name) {
        // A null or empty name returns null without querying the repository.
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }
        Filter filter = Filter.builder()
                .limit(1)
                .condition(Filter.Condition.create(Filter.Condition.Relation.create(Operator.Relational.EQUAL, "name", name)))
                .build();
        // With limit 1, getFirst returns the single match, or null when no page has that name.
        return Iterables.getFirst(pageRepository.findAll(filter), null);
    }

    @Override
    @CdeTransactional
    public Page findPageByPath(final String path) {
        if (Strings.isNullOrEmpty(path)) {
            return null;
        }
        Filter filter = Filter.builder()
                .limit(1)
                .condition(Filter.Condition.create(Filter.Condition.Relation.create(Operator.Relational.EQUAL, "path", path)))
                .build();
        // Same approach as the name lookup, but matching the path field.
        return Iterables.getFirst(pageRepository.findAll(filter), null);
    }

    @Override
    @CdeTransactional
    public Page findPageById(final String id) {
        return pageRepository.findOne(id);
    }

    @Override
    @CdeTransactional
    public Page savePage(Page page) {
        Preconditions.checkNotNull(page, "Can't save null page");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(page.getName()), "Page name can't be empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(page.getPath()), "Page path can't be empty");
        // For example, "/home" passes, while "home", "/home/" and "/" are all rejected.
        Preconditions.checkArgument(page.getPath().startsWith("/") && !page.getPath().endsWith("/"), "Page path must start with '/' and not end with '/'");

        Document document = page.getDocument();
        // A page without a document gets an empty one, so the contents traversal below never sees
        // null.
        if (document == null) {
            document = Document.builder().build();
            page.setDocument(document);
        }

        // save all widgets in document contents, if it's a container, create a copy with updated contents
        List<Object> contents = document.getContents(document.getContents(), null, ImmutableMap.of(
                // nothing to do if a container is the first node
                WidgetContainer.class, Functions.identity(),
                Widget.class, saveAndStripWidgetFunction)
        );

        // update widget containers with saved objects
        document.setContents(contents);

        try {
            // The page is saved only after its contents were replaced, so the stored document
            // holds the stripped widget copies, not the full widgets.
            Page savedPage = pageRepository.save(page);

            // The event is only published once the save has returned without throwing.
            eventPublisher.publishEvent(new PageModifiedEvent(savedPage));

            return savedPage;
        } catch (Exception mainException) {
            if (logger.isErrorEnabled()) {
                logger.error("An error occurred while saving page", mainException);
            }
            // Every repository failure becomes this exception; the original cause is kept only in
            // the log.
            throw new PageServiceException("Failed to save page. Make sure page name/path is unique");
        }
    }

    @Override
    @CdeTransactional
    public boolean deletePageById(final String id) {
        // Loading the page first lets a missing id return false and gives the event the deleted
        // page.
        Page found = pageRepository.findOne(id);
        if (found == null) {
            return false;
        }

        pageRepository.delete(id);

        eventPublisher.publishEvent(new PageModifiedEvent(found));
        return true;
    }

    @Override
    @CdeTransactional
    public Note savePageNote(String pageId, Note note) {
        Preconditions.checkNotNull(note, "Can't save null note");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(note.getMessage()), "Note message can't be empty");

        // A missing page causes IllegalArgumentException before the note service is touched.
        Page page = findPageById(pageId);
        Preconditions.checkArgument(page != null, "No page found with id '%s'", pageId);

        // When the note already belongs to the page, the old instance is removed so the page does
        // not keep both the stale and the saved copy. The LinkedHashSet keeps the original order,
        // and the page's own collection is cleared and refilled in place.
        if (note.getId() != null) {
            Note oldNote = findPageNoteById(pageId, note.getId());
            if (oldNote != null) {
                Set<Note> notes = new LinkedHashSet<>(page.getNotes());

                boolean deleted = notes.remove(oldNote);

                page.getNotes().clear();
                page.getNotes().addAll(notes);

                if(logger.isDebugEnabled()) {
                    if (!deleted) {
                        logger.debug("Unable to remove old reference to note '{}'", oldNote.getId());
                    }
                }
            }
        }

        // The note is saved first so the page references the saved instance; savePage then
        // validates the page again and publishes an event.
        Note savedNote = noteService.saveNote(note);
        page.getNotes().add(savedNote);

        savePage(page);

        return savedNote;
    }

    @Override
    @CdeTransactional
    public Collection<Note> findPageNotes(String pageId, Filter filter) {
        Page page = findPageById(pageId);
        Preconditions.checkArgument(page != null, "No page found with id '%s'", pageId);

        // Filtering is delegated to Collections2.filter on the page's notes.
        return Collections2.filter(page.getNotes(), filter);
    }

    @Override
    @CdeTransactional
    public Note findPageNoteById(String pageId, String noteId) {
        Page page = findPageById(pageId);
        Preconditions.checkArgument(page != null, "No page found with id '%s'", pageId);

        for (Note note : page.getNotes()) {
            // The first note whose id equals noteId is returned; the loop returns null when none
            // match.
            if (note.getId().equals(noteId)) {
                return note;
            }
        }

        return null;
    }

    @Override
    @CdeTransactional
    public boolean deletePageNotes(String pageId) {
        Page page = findPageById(pageId);
        if (page == null) {
            // A missing page is reported as false rather than as an exception, unlike the other
            // note methods.
            logger.debug("No page found with id '{}'", pageId);
            return false;
        }

        boolean compoundResult = true;
        for (Note note : page.getNotes()) {
            // The delete call comes before && so every note is deleted even after an earlier
            // failure; for example, results true, false, true leave compoundResult false.
            compoundResult = noteService.deleteNoteById(note.getId()) && compoundResult;
        }

        // The page's note list is emptied after the deletions regardless of the combined result.
        page.getNotes().clear();
        return compoundResult;
    }

    @Override
    @CdeTransactional
    public boolean deletePageNoteById(String pageId, String noteId) {
        Note note = findPageNoteById(pageId, noteId);
        if (note == null) {
            logger.debug("No note with id '{}' found in page with id '{}'", noteId, pageId);
            return false;
        }

        // The return value of the delete is not used; the method returns true once the note was
        // found.
        noteService.deleteNoteById(note.getId());

        // The page is loaded again here; findPageNoteById has already rejected a missing page.
        Page page = findPageById(pageId);
        Set<Note> existingNotes = new LinkedHashSet<>(page.getNotes());
        existingNotes.remove(note);

        page.getNotes().clear();
        page.getNotes().addAll(existingNotes);

        return true;
    }

    @Override
    public Page doImport(final File file) {
        Preconditions.checkState(objectMapper != null, "Configure an object mapper in context to enable import");
        // A null file is formatted as "null" in the message.
        Preconditions.checkArgument(file != null && file.isFile(), "File '%s' must be a non-directory file", file);

        try (InputStream fis = new BufferedInputStream(new FileInputStream(file))) {
            // Jackson reads the whole stream into a Page; any IOException is rethrown as an
            // unchecked exception.
            return objectMapper.readValue(fis, Page.class);
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    @CdeTransactional
    public Page doImportAndSave(final File file) {
        Page page = doImport(file);
        // Clearing the id means the page is saved without whatever id the file carried.
        page.setId(null); // reset id if there is one;
        return savePage(page);
    }

    @Override
    public File doExport(final Page page) {
        Preconditions.checkState(objectMapper != null, "Configure an object mapper in context to enable export");
        Preconditions.checkArgument(page != null, "Can't export null object");
        String filename = generateFilename(page);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(filename), "Couldn't generate filename for: %s", page);

        // For example, the name "page-home-1.0" gives "page-home-1.0.json" inside tmpDir;
        // FileOutputStream replaces any existing file with that name.
        File file = new File(tmpDir.toFile(), filename.concat(exportFileExtension));


        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // Only the copy has its id cleared, so the caller's page is left unchanged.
            Page toExport = page.toBuilder().id(null).build(); // reset id field
            objectMapper.writeValue(out, toExport);
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        }

        // Guards against the writer returning without creating the file.
        Preconditions.checkState(file.exists(), "Nothing was written to file: %s", file);

        return file;
    }

    @Override
    @CdeTransactional
    public File doFetchAndExport(final String pageId) {
        Preconditions.checkState(widgetService != null, "Configure widget service in context to enable export");
        Page page = findPageById(pageId);
        Preconditions.checkArgument(page != null, "No page with id '%s' found", pageId);
        // Document contents are resolved through the widget service before they are serialized.
        page.getDocument().loadContents(widgetService);
        return doExport(page);
    }

    protected String generateFilename(final Page page) {
        String name = Preconditions.checkNotNull(page.getName(), "null name");
        // Both meta and its version must be present; either being null throws NullPointerException
        // with "null meta.version".
        String version = Preconditions.checkNotNull(Preconditions.checkNotNull(page.getMeta(), "null meta.version").getVersion(), "null meta.version");

        // For example, name "my-page" and version "1.0-beta" give "page-my_page-1.0_beta" before
        // Names.normalizeForFilename runs.
        name = name.replaceAll("-", "_"); // replace dash with underscore since dash is used in filename joining
        version = version.replaceAll("-", "_");

        final String result = DASH.join("page", name, version);

        return Names.normalizeForFilename(result);
    }

    @Override
    public FileFilter getImportablePageFileFilter() {
        return (pathname) -> {
            // Accepts "page-", two dash-separated segments of letters, digits, dots, underscores
            // or dashes, then ".json"; for example, "page-home-1.0.json" matches and
            // "page-home.json" does not.
            final String pattern = "^page-[a-zA-Z0-9._-]+-[a-zA-Z0-9._-]+\\.json$";
            return pathname.getName().matches(pattern);
        };
    }

    @Override
    public void destroy() throws Exception {
        try {
            // Deletion errors are swallowed so a failure here cannot interrupt context shutdown.
            FileSystemUtils.deleteRecursively(tmpDir);
        } catch (Exception ignore) {
        }
    }

    /**
     * Save widgets and reset id of widget to new one created
     */
    private class WidgetPersistingFunction implements Function<Widget, Widget> {
        /**
         * Lookup order is id, then name, then save. A widget whose id is found is returned as
         * stored; one with an unknown id but an existing name gets the existing widget; only a
         * widget matching neither is saved.
         */
        @Override
        public Widget apply(Widget input) {
            // first look up by id, if found, don't save
            if (!Strings.isNullOrEmpty(input.getId())) {
                Widget result = widgetService.findWidgetById(input.getId());
                if (result != null) {
                    logger.debug("Found another widget with id '{}'({}). Returning local widget",
                            input.getId(), result.getName());

                    return result;
                }
            }

            // object not found and won't update one with existing name on different id
            Widget result = widgetService.findWidgetByName(input.getName());
            if (result != null) {
                logger.warn("Found another widget named '{}'. Returning local widget", input.getName());

                return result;
            }

            result = widgetService.saveWidget(input);

            return result;
        }
    }

    /**
     * Set all non-essential properties of Widget to null
     */
    private class WidgetPropertyStrippingFunction implements Function<Widget, Widget> {

        @Override
        public Widget apply(Widget input) {
            // The changes are made to a copy built through toBuilder, leaving the input untouched;
            // only the six properties below are cleared.
            Widget tmp = input.toBuilder().build(); // create a copy
            tmp.setName(null);
            tmp.setFramework(null);
            tmp.setFiles(null);
            tmp.setCompiled(null);
            tmp.setMeta(null);
            tmp.setResources(null);

            return tmp;
        }
    }

}
