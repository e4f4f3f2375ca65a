package io.toro.cde.core.page;

import io.toro.cde.core.BaseCdeHibernateCrudRepository;

/**
 * Pages in the CDE database.
 */
public class HibernatePageRepository extends BaseCdeHibernateCrudRepository<Page, String> implements PageRepository {

    public HibernatePageRepository() {
        super(Page.class);
    }

    /**
     * Flushes, so a name or path already in use fails here rather than at commit.
     */
    @Override
    public <S extends Page> Iterable<S> save(final Iterable<S> entities) {
        final Iterable<S> saved = super.save(entities);
        getSession().flush();
        return saved;
    }

    @Override
    protected String getId(final Page entity) {
        return entity.getId();
    }
}
