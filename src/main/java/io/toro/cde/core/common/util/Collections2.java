package io.toro.cde.core.common.util;

import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.base.ConditionToPredicateFunction;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Applies a {@link Filter} to a collection in memory.
 */
public final class Collections2 {

    private Collections2() {
    }

    /**
     * @return a new list of the items matching the filter's condition, sorted by its orders, then
     * skipped and limited
     */
    public static <T> Collection<T> filter(Collection<T> items, Filter filter) {
        return items.stream()
                .filter(new ConditionToPredicateFunction<T>().apply(filter.getCondition()))
                .sorted(new BeanComparator(filter.getOrders()))
                .skip(filter.getSkip())
                .limit(filter.getLimit())
                .collect(Collectors.toList());
    }
}
