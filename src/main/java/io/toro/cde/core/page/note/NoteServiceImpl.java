/*
 * Runs each call in a CDE database transaction through the class-level annotation. Saves go
 * straight to the repository, and deletes check for the note first.
 */
package io.toro.cde.core.page.note;

import io.toro.cde.annotation.CdeTransactional;
import io.toro.cde.core.common.FilterableCrudRepository;

/**
 * Keeps notes in the CDE database; pages hold copies of theirs.
 */
@CdeTransactional
public class NoteServiceImpl implements NoteService {

    private final FilterableCrudRepository<Note, String> noteRepository;

    public NoteServiceImpl(FilterableCrudRepository<Note, String> noteRepository) {
        this.noteRepository = noteRepository;
    }

    @Override
    public Note saveNote(Note note) {
        return noteRepository.save(note);
    }

    @Override
    public boolean deleteNoteById(String id) {
        // A null or unknown id returns false instead of reaching the repository's delete.
        if (id == null || !noteRepository.exists(id)) {
            return false;
        }
        noteRepository.delete(id);
        return true;
    }
}
