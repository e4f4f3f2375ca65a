/*
 * Builds a lambda that holds the condition and walks it for each bean it tests. Relations are
 * checked before sub-conditions, and sub-conditions recurse through the same method. Property
 * values come from BeanComparator.property, and ordering and numeric comparisons come from
 * BeanComparator.compareValues, so nulls and mixed number types are handled as in sorting.
 */
package io.toro.cde.core.common.base;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.Operator;
import io.toro.cde.core.common.util.BeanComparator;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * In-memory counterpart of FilterConditionToJpaPredicate: a condition tree becomes a predicate on
 * the beans' properties. A null condition matches everything, an empty AND too, an empty OR
 * nothing.
 */
public class ConditionToPredicateFunction<T> implements Function<Filter.Condition, Predicate<T>> {

    @Override
    public Predicate<T> apply(Filter.Condition input) {
        return input == null ? bean -> true : bean -> test(input, bean);
    }

    /**
     * Short-circuits: under AND the first false result returns false, and under OR the first true
     * result returns true. When nothing decides, the result is the AND flag, so for example OR
     * over [false, false] gives false, and AND over [true, true] gives true.
     */
    private static boolean test(Filter.Condition condition, Object bean) {
        boolean and = condition.getOperator() == Operator.Conditional.AND;
        for (Filter.Condition.Relation relation : condition.getRelations()) {
            if (test(relation, bean) != and) {
                return !and;
            }
        }
        for (Filter.Condition subCondition : condition.getConditions()) {
            if (test(subCondition, bean) != and) {
                return !and;
            }
        }
        return and;
    }

    private static boolean test(Filter.Condition.Relation relation, Object bean) {
        // A null parent in a nested path reads as null, so the relation then behaves as on a null
        // property.
        Object value = BeanComparator.property(bean, relation.getLeftOperand());
        List<Object> operand = relation.getRightOperand();
        switch (relation.getOperator()) {
            case EQUAL:
                // getOnlyElement throws when the right operand holds no value or more than one.
                return equal(value, Iterables.getOnlyElement(operand));
            case NOT_EQUAL:
                return !equal(value, Iterables.getOnlyElement(operand));
            case GREATER_THAN:
                // A null property never passes an ordering comparison. A null operand, however,
                // sorts first in compareValues, so any non-null value is greater than null.
                return value != null && BeanComparator.compareValues(value, Iterables.getOnlyElement(operand)) > 0;
            case GREATER_THAN_EQUAL:
                return value != null && BeanComparator.compareValues(value, Iterables.getOnlyElement(operand)) >= 0;
            case LESS_THAN:
                return value != null && BeanComparator.compareValues(value, Iterables.getOnlyElement(operand)) < 0;
            case LESS_THAN_EQUAL:
                return value != null && BeanComparator.compareValues(value, Iterables.getOnlyElement(operand)) <= 0;
            case BETWEEN:
                // Both bounds are inclusive; it needs at least two values and ignores any after
                // the second.
                return value != null && BeanComparator.compareValues(value, operand.get(0)) >= 0
                        && BeanComparator.compareValues(value, operand.get(1)) <= 0;
            case IN:
                // Uses the same equality as EQUAL, so a null property matches a null candidate and
                // Integer 2 matches Long 2.
                return matchesAny(value, operand);
            case NOT_IN:
                return !matchesAny(value, operand);
            case LIKE:
                return value != null && likePattern(Iterables.getOnlyElement(operand)).matcher(value.toString()).matches();
            case NOT_LIKE:
                // A null property matches neither LIKE nor NOT_LIKE.
                return value != null && !likePattern(Iterables.getOnlyElement(operand)).matcher(value.toString()).matches();
            case REGEXP:
                // Uses find, so an unanchored pattern matches anywhere in the text, unlike LIKE,
                // which must cover the whole string. The pattern is compiled again on each test.
                return value != null && Pattern.compile(String.valueOf(Iterables.getOnlyElement(operand))).matcher(value.toString()).find();
            case EXISTS:
                // With true, the relation holds for a non-null property; with false, it holds for
                // a null one.
                return (value != null) == relation.getBooleanRightOperand();
            default:
                throw new IllegalArgumentException("Unknown operator: " + relation.getOperator());
        }
    }

    private static boolean matchesAny(Object value, Iterable<Object> candidates) {
        for (Object candidate : candidates) {
            if (equal(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers are equal by value, other values by equals.
     */
    private static boolean equal(Object value, Object other) {
        // Integer 1 against Double 1.0 compares its BigDecimal values as equal, whereas
        // Objects.equals would say false.
        return value instanceof Number && other instanceof Number
                ? BeanComparator.compareValues(value, other) == 0
                : Objects.equals(value, other);
    }

    /**
     * An SQL LIKE pattern as a regular expression: '%' is any text and '_' any one character.
     */
    private static Pattern likePattern(Object like) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(like).toCharArray()) {
            // Every other character is quoted so regex metacharacters match literally; for
            // example, "a_c%" matches "abcdef". There is no escape for a literal % or _.
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets % and _ also match line breaks.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
