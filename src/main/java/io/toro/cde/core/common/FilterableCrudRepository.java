package io.toro.cde.core.common;

import java.io.Serializable;

/**
 * CRUD operations on entities of type T with ids of type ID, plus a query by {@link Filter}.
 */
public interface FilterableCrudRepository<T, ID extends Serializable> {

    /**
     * @return the stored entity; callers keep it instead of the argument
     */
    <S extends T> S save(S entity);

    <S extends T> Iterable<S> save(Iterable<S> entities);

    /**
     * @return the entity, or null when none has the id
     */
    T findOne(ID id);

    boolean exists(ID id);

    Iterable<T> findAll();

    /**
     * @return the entities matching the filter's condition, sorted by its orders, then skipped and
     * limited
     */
    Iterable<T> findAll(Filter filter);

    Iterable<T> findAll(Iterable<ID> ids);

    long count();

    void delete(ID id);

    void delete(T entity);

    void delete(Iterable<? extends T> entities);

    void deleteAll();
}
