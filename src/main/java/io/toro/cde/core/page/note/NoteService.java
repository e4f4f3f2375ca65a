package io.toro.cde.core.page.note;

public interface NoteService {

    /**
     * @return the saved note, with its id
     */
    Note saveNote(Note note);

    /**
     * @return whether a note with the id was deleted
     */
    boolean deleteNoteById(String id);
}
