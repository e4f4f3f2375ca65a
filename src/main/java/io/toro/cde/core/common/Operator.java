package io.toro.cde.core.common;

/**
 * Operators of a {@link Filter}.
 */
public interface Operator {

    /**
     * Joins the relations and sub-conditions of a condition.
     */
    enum Conditional implements Operator {
        AND,
        OR
    }

    /**
     * Compares a property (the left operand) with values (the right operand).
     */
    enum Relational implements Operator {
        EQUAL,
        NOT_EQUAL,
        GREATER_THAN,
        GREATER_THAN_EQUAL,
        LESS_THAN,
        LESS_THAN_EQUAL,
        BETWEEN,
        IN,
        NOT_IN,
        LIKE,
        NOT_LIKE,
        REGEXP,
        EXISTS
    }
}
