/*
 * Stores scripts through the CDE Hibernate CRUD base class, which is given the Script class and
 * reads each entity's id through getId.
 */
package io.toro.cde.core.script;

import io.toro.cde.core.BaseCdeHibernateCrudRepository;

/**
 * Scripts in the CDE database.
 */
public class HibernateScriptRepository extends BaseCdeHibernateCrudRepository<Script, String> implements ScriptRepository {

    public HibernateScriptRepository() {
        super(Script.class);
    }

    @Override
    protected String getId(final Script entity) {
        return entity.getId();
    }
}
