/*
 * In-memory implementation of the filterable CRUD contract, keyed by the id that subclasses
 * extract from each entity. Entities live in one concurrent map, so saving an entity whose id is
 * already stored replaces the earlier one. Reads return copies of the map's values, and filtered
 * queries run over such a copy as a stream that filters by the condition, sorts by the filter's
 * orders, then skips and limits.
 */
package io.toro.cde.core.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import io.toro.cde.core.common.base.ConditionToPredicateFunction;
import io.toro.cde.core.common.util.BeanComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Simple in-memory repository assuming entity itself (or some decorator) will provide id and use it as ID.
 */
public abstract class BaseInMemoryRepository<T, ID extends Serializable> implements FilterableCrudRepository<T, ID> {

    /**
     * One converter per repository that turns a filter condition into a predicate over entities.
     */
    private final ConditionToPredicateFunction<T> FUNCTION_CONDITION = new ConditionToPredicateFunction<>();

    /**
     * ConcurrentHashMap rejects null keys and values, which is why save demands a non-null entity
     * and id and why delete by id guards against null.
     */
    private final Map<ID, T> dataStore = new ConcurrentHashMap<>();

    protected BaseInMemoryRepository() {
    }

    @Override
    public <S extends T> S save(final S entity) {
        // ImmutableSet.of rejects a null entity, and getOnlyElement expects exactly the one stored
        // entity back.
        return Iterables.getOnlyElement(
            save(ImmutableSet.of(entity))
        );
    }

    @Override
    public <S extends T> Iterable<S> save(final Iterable<S> entities) {
        final List<S> stored = new ArrayList<>(Iterables.size(entities));
        for (S entity : entities) {
            Preconditions.checkNotNull(entity, "Can't save null entity");
            // Two entities with the same id in one call both appear in the result, but only the
            // later one stays in the store.
            ID id = Preconditions.checkNotNull(
                getId(entity),
                "ID must not be null"
            );

            dataStore.put(id, entity);
            stored.add(entity);
        }

        return stored;
    }

    @Override
    public T findOne(final ID id) {
        // ConcurrentHashMap.get throws a NullPointerException for a null id rather than returning
        // null.
        return dataStore.get(id);
    }

    @Override
    public boolean exists(final ID id) {
        return dataStore.containsKey(id);
    }

    @Override
    public Iterable<T> findAll() {
        // Copies the values so callers get a fixed snapshot that later saves and deletes do not
        // change.
        return ImmutableList.copyOf(dataStore.values());
    }

    @Override
    public Iterable<T> findAll(final Iterable<ID> ids) {
        List<T> entities = new LinkedList<>();

        for (ID id : ids) {
            // Ids with no stored entity are skipped, and an id repeated in the input yields its
            // entity repeatedly.
            if (exists(id)) {
                entities.add(findOne(id));
            }
        }

        return ImmutableList.copyOf(entities);
    }

    @Override
    public Iterable<T> findAll(final Filter filter) {
        Iterable<T> iterable = findAll();
        // Sorting happens before skipping, so pages follow the filter's order: with 10 matches,
        // skip 2 and limit 3 return the third to fifth sorted entities.
        return StreamSupport
                .stream(iterable.spliterator(), false)
                .filter(FUNCTION_CONDITION.apply(filter.getCondition()))
                .sorted(new BeanComparator(filter.getOrders()))
                .skip(filter.getSkip())
                .limit(filter.getLimit())
                .collect(Collectors.toList());
    }

    @Override
    public long count() {
        // The map's int size is widened to long.
        return dataStore.size();
    }

    @Override
    public void delete(final ID id) {
        if (id != null) {
            dataStore.remove(id);
        }
    }

    @Override
    public void delete(final T entity) {
        if (entity != null) {
            // getId may return null, which delete by id then ignores.
            final ID id = getId(entity);
            delete(id);
        }
    }

    @Override
    public void delete(final Iterable<? extends T> entities) {
        // Each entity is removed by its extracted id, with null ids ignored by delete by id.
        for(final T entity : entities) {
            final ID id = getId(entity);
            delete(id);
        }
    }

    @Override
    public void deleteAll() {
        dataStore.clear();
    }

    /**
     * Extracts the ID from the entity
     *
     * @param entity
     * @return ID of the entity. Can be {@code null}
     */
    protected abstract ID getId(T entity);

}
