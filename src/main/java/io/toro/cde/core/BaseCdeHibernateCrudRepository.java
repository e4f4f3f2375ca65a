/*
 * Abstract Hibernate-backed implementation of the filterable CRUD contract for one entity class,
 * where every operation runs against the session factory's current session. Saves go through
 * merge, single lookups through session get, and list queries through JPA criteria queries rooted
 * at the entity class; filtered queries turn the filter's condition and orders into a JPA
 * predicate and orders, then apply skip and limit. The session factory must be injected through
 * the setter before any call, and afterPropertiesSet checks it and the entity class before running
 * the subclass hook. Single-entity save and delete delegate to their collection forms.
 */
package io.toro.cde.core;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.FilterableCrudRepository;
import io.toro.cde.core.common.base.FilterConditionToJpaPredicate;
import io.toro.cde.core.common.base.FilterOrderToJpaOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class BaseCdeHibernateCrudRepository<T, ID extends Serializable> implements FilterableCrudRepository<T, ID>, InitializingBean {

    /**
     * Logger named after the runtime subclass, because getClass() is evaluated on each instance.
     */
    protected final Log LOG = LogFactory.getLog(getClass());

    /**
     * Used both for session get lookups and as the root of every criteria query;
     * afterPropertiesSet rejects null.
     */
    protected final Class<T> entityClass;
    /**
     * Set only through setSessionFactory; getSession dereferences it, so any repository call
     * before injection fails with a NullPointerException.
     */
    private SessionFactory sessionFactory;

    protected BaseCdeHibernateCrudRepository(final Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public <S extends T> S save(final S entity) {
        // Wraps the entity in a one-element list and unwraps the single result. A null entity
        // fails here already, because ImmutableList.of rejects null elements.
        return Iterables.getOnlyElement(
            save(ImmutableList.of(entity)),
            entity
        );
    }

    @Override
    public <S extends T> Iterable<S> save(final Iterable<S> entities) {
        final Session session = getSession();

        // Iterables.size walks the input once to presize the list and the loop walks it again, so
        // the argument must be iterable more than once.
        final List<S> items = new ArrayList<>(Iterables.size(entities));

        for (S entity : entities) {
            Preconditions.checkNotNull(entity, "Can't save null entity");
            // merge copies the state onto an instance the session manages and returns that
            // instance; the result list holds those returned instances, so callers must use the
            // returned objects to work with managed state.
            S mergedEntity = (S) session.merge(entity);
            items.add(mergedEntity);
        }

        return items;
    }

    @Override
    public T findOne(final ID id) {
        // A null id is rejected with a NullPointerException before Hibernate is called.
        Preconditions.checkNotNull(id, "Can't find entity with null id");

        // Returns null when no row has this id.
        return getSession().get(entityClass, id);
    }

    @Override
    public boolean exists(final ID id) {
        // Loads the whole entity just to test for presence; a null id throws through findOne.
        return (findOne(id) != null);
    }

    @Override
    public Iterable<T> findAll() {
        final Session session = getSession();
        final CriteriaBuilder builder = session.getCriteriaBuilder();

        CriteriaQuery<T> query = builder.createQuery(entityClass);
        query.select(query.from(entityClass));

        return session.createQuery(query).getResultList();
    }

    @Override
    public Iterable<T> findAll(final Filter filter) {
        final Session session = getSession();
        final CriteriaBuilder builder = session.getCriteriaBuilder();

        CriteriaQuery<T> query = builder.createQuery(entityClass);
        Root<T> fromEntity = query.from(entityClass);
        query.select(fromEntity);

        // The whole filter condition becomes one predicate over the root.
        query.where(new FilterConditionToJpaPredicate(fromEntity, builder).apply(filter.getCondition()));
        // Each filter order becomes one JPA order, kept in the filter's sequence, so earlier
        // orders take precedence when sorting.
        query.orderBy(FluentIterable.from(filter.getOrders()).transform(new FilterOrderToJpaOrder(fromEntity, builder)).toList());

        // Skip and limit become the query's first result offset and maximum row count.
        return session.createQuery(query)
            .setFirstResult(filter.getSkip())
            .setMaxResults(filter.getLimit())
            .getResultList();
    }

    @Override
    public Iterable<T> findAll(final Iterable<ID> ids) {
        final Session session = getSession();
        final CriteriaBuilder builder = session.getCriteriaBuilder();

        // select * from <entity> where id IN :ids
        final CriteriaQuery<T> criteria = builder.createQuery(entityClass);
        Root<T> fromRoot = criteria.from(entityClass);
        criteria.select(fromRoot);

        // Relies on the entity having an attribute named "id"; ImmutableList.copyOf rejects null
        // ids with a NullPointerException.
        criteria.where(
            fromRoot.get("id").in(ImmutableList.copyOf(ids))
        );

        return session.createQuery(criteria).getResultList();
    }

    @Override
    public long count() {
        final Session session = getSession();
        final CriteriaBuilder builder = session.getCriteriaBuilder();

        /*
            select COUNT(*) from ...
         */
        final CriteriaQuery<Long> query = builder.createQuery(Long.class);
        query.select(
            builder.count(query.from(entityClass))
        );

        // The single Long result is unboxed into the returned long.
        return session.createQuery(query).getSingleResult();
    }

    @Override
    public void delete(final ID id) {
        // Deleting an id that has no row does nothing; a null id throws from findOne.
        final T entity = findOne(id);
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    public void delete(final T entity) {
        // A null entity throws from ImmutableList.of before reaching the session.
        delete(ImmutableList.of(entity));
    }

    @Override
    public void delete(final Iterable<? extends T> entities) {
        final Session session = getSession();
        for(final T entity : entities) {
            // Each entity is passed to the session for removal; no flush happens here, so the
            // actual deletes depend on the surrounding session handling.
            session.delete(entity);
        }
    }

    @Override
    public void deleteAll() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Extracts the ID from the entity
     *
     * @param entity
     * @return ID of the entity. Can be {@code null}
     */
    protected abstract ID getId(T entity);


    /**
     * Returns whatever session the factory treats as current, so callers need that session context
     * to be active.
     */
    protected Session getSession() {
        return this.sessionFactory.getCurrentSession();
    }

    public void setSessionFactory(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public final void afterPropertiesSet() throws Exception {
        Preconditions.checkState(sessionFactory != null, "SessionFactory must be set");
        Preconditions.checkState(entityClass != null, "EntityClass must be set");
        
        doAfterPropertiesSet();
    }

    protected void doAfterPropertiesSet() throws Exception {}

}
