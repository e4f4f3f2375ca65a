package io.toro.cde.core.common;

import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.List;

import lombok.Singular;
import lombok.Value;

/**
 * A query: a condition tree, the orders (first order first), then skip and limit.
 */
@Value
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class Filter {

    /**
     * The root condition; null matches everything.
     */
    Condition condition;
    @Singular
    List<Order> orders;
    int skip;
    @lombok.Builder.Default
    int limit = Integer.MAX_VALUE;

    /**
     * A filter that matches everything.
     */
    public static Filter none() {
        return builder().build();
    }

    /**
     * Relations and sub-conditions joined by AND or OR. An empty AND matches everything and an
     * empty OR nothing.
     */
    @Value
    @lombok.Builder(builderClassName = "Builder", toBuilder = true)
    public static class Condition {
        @lombok.Builder.Default
        Operator.Conditional operator = Operator.Conditional.AND;
        @Singular
        List<Relation> relations;
        @Singular
        List<Condition> conditions;

        public static Condition create(Relation... relations) {
            return andBuilder().relations(Arrays.asList(relations)).build();
        }

        public static Builder andBuilder() {
            return builder().operator(Operator.Conditional.AND);
        }

        public static Builder orBuilder() {
            return builder().operator(Operator.Conditional.OR);
        }

        /**
         * A property compared with values.
         */
        @Value
        public static class Relation {
            Operator.Relational operator;
            String leftOperand;
            /**
             * One value for comparisons, LIKE and REGEXP, two for BETWEEN, any for IN; may hold
             * nulls.
             */
            List<Object> rightOperand;

            public static Relation create(Operator.Relational operator, String leftOperand, Object... rightOperand) {
                return new Relation(operator, leftOperand, Arrays.asList(rightOperand));
            }

            /**
             * The only value as a boolean: for EXISTS, true means the property is not null.
             */
            public boolean getBooleanRightOperand() {
                return Boolean.parseBoolean(String.valueOf(Iterables.getOnlyElement(rightOperand)));
            }
        }
    }

    @Value
    public static class Order {
        String propertyName;
        boolean ascending;
    }
}
