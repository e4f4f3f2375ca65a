/*
 * Maps one filter sort entry to a JPA ascending or descending Order on the named property of the
 * root given at construction.
 */
package io.toro.cde.core.common.base;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import io.toro.cde.core.common.Filter;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;

public class FilterOrderToJpaOrder implements Function<Filter.Order, Order>{
    private final Root entityRoot;
    private final CriteriaBuilder criteriaBuilder;

    public FilterOrderToJpaOrder(Root entityRoot, CriteriaBuilder criteriaBuilder){
        this.entityRoot = Preconditions.checkNotNull(entityRoot,"entityRoot can't be null");
        this.criteriaBuilder = Preconditions.checkNotNull(criteriaBuilder,"criteriaBuilder can't be null");
    }

    @Override
    public Order apply(Filter.Order input) {
        // A null entry throws NullPointerException. The property name goes straight to root.get,
        // which rejects names that are not attributes of the entity.
        return input.isAscending() ? criteriaBuilder.asc(entityRoot.get(input.getPropertyName())) : criteriaBuilder.desc(entityRoot.get(input.getPropertyName()));
    }
}
