package io.toro.cde.core;

import com.google.common.base.Strings;

import io.toro.cde.core.common.BaseInMemoryRepository;

import java.util.UUID;

/**
 * Keeps models in memory by their id; a model saved without one gets a new id.
 */
public class InMemoryCdeModelRepository<T extends CdeModel> extends BaseInMemoryRepository<T, String> {

    @Override
    public <S extends T> Iterable<S> save(final Iterable<S> entities) {
        for (final S entity : entities) {
            if (entity != null && Strings.isNullOrEmpty(entity.getId())) {
                entity.setId(UUID.randomUUID().toString());
            }
        }
        return super.save(entities);
    }

    @Override
    protected String getId(final T entity) {
        return entity.getId();
    }
}
