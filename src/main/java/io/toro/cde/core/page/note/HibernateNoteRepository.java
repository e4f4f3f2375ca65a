/*
 * Hibernate CRUD storage for Note entities, taking each entity's id directly from its own getter.
 */
package io.toro.cde.core.page.note;

import io.toro.cde.core.BaseCdeHibernateCrudRepository;

/**
 * Notes in the CDE database.
 */
public class HibernateNoteRepository extends BaseCdeHibernateCrudRepository<Note, String> {

    public HibernateNoteRepository() {
        super(Note.class);
    }

    @Override
    protected String getId(final Note entity) {
        return entity.getId();
    }
}
