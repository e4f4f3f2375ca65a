package io.toro.cde.core.common.util;

import com.google.common.collect.ImmutableList;

import io.toro.cde.core.common.Filter;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.NullValueInNestedPathException;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Compares beans by the properties of the given orders, the first order first. Nulls come first in
 * ascending order; without orders all beans are equal.
 */
public class BeanComparator implements Comparator<Object> {

    private final List<Filter.Order> orders;

    public BeanComparator(Iterable<? extends Filter.Order> orders) {
        this.orders = ImmutableList.copyOf(orders);
    }

    @Override
    public int compare(Object left, Object right) {
        for (Filter.Order order : orders) {
            int result = compareValues(property(left, order.getPropertyName()), property(right, order.getPropertyName()));
            if (result != 0) {
                return order.isAscending() ? result : -result;
            }
        }
        return 0;
    }

    /**
     * Reads a property (nested paths allowed) of a bean; a missing parent reads as null.
     */
    public static Object property(Object bean, String name) {
        try {
            return PropertyAccessorFactory.forBeanPropertyAccess(bean).getPropertyValue(name);
        } catch (NullValueInNestedPathException e) {
            return null;
        }
    }

    /**
     * Compares two values: nulls first, numbers by value, other values by their natural order.
     *
     * @throws ClassCastException if the values can't be compared
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return ((Comparable) left).compareTo(right);
    }
}
