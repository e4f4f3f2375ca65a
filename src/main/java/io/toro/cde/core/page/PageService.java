package io.toro.cde.core.page;

import io.toro.cde.core.common.Filter;
import io.toro.cde.core.page.note.Note;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

/**
 * Pages, their notes, and their import from and export to JSON files.
 */
public interface PageService {

    Collection<Page> findPages();

    Collection<Page> findPages(Filter filter);

    Page findPageByName(String name);

    Page findPageByPath(String path);

    Page findPageById(String id);

    /**
     * Saves the page and the widgets of its document, which the page keeps stripped.
     *
     * @throws PageServiceException when the page can't be saved, e.g. for a name or path in use
     */
    Page savePage(Page page);

    boolean deletePageById(String id);

    Note savePageNote(String pageId, Note note);

    Collection<Note> findPageNotes(String pageId, Filter filter);

    Note findPageNoteById(String pageId, String noteId);

    boolean deletePageNotes(String pageId);

    boolean deletePageNoteById(String pageId, String noteId);

    Page doImport(File file);

    Page doImportAndSave(File file);

    File doExport(Page page);

    File doFetchAndExport(String pageId);

    FileFilter getImportablePageFileFilter();
}
