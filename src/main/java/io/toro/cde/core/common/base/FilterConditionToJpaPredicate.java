/*
 * Builds one JPA Criteria API predicate from a filter condition tree, against the root and builder
 * given at construction. Recursion collects a predicate for each relation and then for each nested
 * condition, and joins them with and or or. The predicate is returned, not applied, so using it in
 * a query is left to the caller. A null condition gives an always-true predicate, and regex
 * relations are rejected.
 */
package io.toro.cde.core.common.base;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.Operator;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class FilterConditionToJpaPredicate implements Function<Filter.Condition, Predicate>{
    private final Root root;
    private final CriteriaBuilder cb;

    public FilterConditionToJpaPredicate(Root entityRoot, CriteriaBuilder criteriaBuilder){
        this.root = Preconditions.checkNotNull(entityRoot,"entityRoot can't be null");
        this.cb = Preconditions.checkNotNull(criteriaBuilder,"criteriaBuilder can't be null");
    }

    @Override
    public Predicate apply(Filter.Condition input) {
        if (input==null) {
            // A conjunction with no terms is true, so a null condition filters nothing.
            return cb.conjunction();
        }
        return buildCondition(input);
    }

    private Predicate buildCondition(Filter.Condition condition){
        // The list is sized for the relations only and grows as nested predicates are added.
        // Relations come first, then the nested conditions.
        List<Predicate> predicates = new ArrayList<>(condition.getRelations().size());

        for (Filter.Condition.Relation relation : condition.getRelations()) {
            predicates.add(buildRelation(relation));
        }
        for (Filter.Condition subCondition : condition.getConditions()) {
            predicates.add(buildCondition(subCondition));
        }

        return junction(predicates,condition.getOperator());

    }

    /**
     * With an empty list, and() yields a true predicate and or() a false one, so an empty OR group
     * matches no rows.
     */
    private Predicate junction(List<Predicate> predicates, Operator.Conditional operator) {
        Predicate predicate;
        if (operator == Operator.Conditional.AND) {
            predicate = cb.and(predicates.toArray(new Predicate[0]));
        } else if (operator == Operator.Conditional.OR) {
            predicate = cb.or(predicates.toArray(new Predicate[0]));
        } else {
            // An unknown operator throws an Error rather than an exception, so handlers that catch
            // Exception will not intercept it.
            throw new AssertionError("Unknown operator "+operator);
        }
        return predicate;
    }

    private Predicate buildRelation(Filter.Condition.Relation relation) {
        switch(relation.getOperator()) {
            case BETWEEN:
                Object lo = Iterables.get(relation.getRightOperand(),0);
                Object hi = Iterables.get(relation.getRightOperand(),1);
                // The bounds are cast to Comparable, so non-comparable values fail with
                // ClassCastException while the predicate is built. Both bounds are inclusive.
                return cb.between(root.<Comparable>get(relation.getLeftOperand()),(Comparable)lo,(Comparable)hi);
            case EQUAL:
                Object obj = Iterables.getOnlyElement(relation.getRightOperand());
                return cb.equal(root.get(relation.getLeftOperand()),obj);
            case NOT_EQUAL:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return cb.notEqual(root.get(relation.getLeftOperand()),obj);
            case GREATER_THAN:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                // The comparison operators need exactly one Comparable value; getOnlyElement
                // throws on none or several.
                return cb.greaterThan(root.<Comparable>get(relation.getLeftOperand()),(Comparable)obj);
            case GREATER_THAN_EQUAL:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return cb.greaterThanOrEqualTo(root.<Comparable>get(relation.getLeftOperand()),(Comparable)obj);
            case LESS_THAN:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return cb.lessThan(root.<Comparable>get(relation.getLeftOperand()),(Comparable)obj);
            case LESS_THAN_EQUAL:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return cb.lessThanOrEqualTo(root.<Comparable>get(relation.getLeftOperand()),(Comparable)obj);
            case IN:
                // The whole right operand is passed to in() as the value list.
                return root.get(relation.getLeftOperand()).in(relation.getRightOperand());
            case NOT_IN:
                return cb.not(root.get(relation.getLeftOperand()).in(relation.getRightOperand()));
            case LIKE:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                // The value is cast to String and used as the pattern unchanged, so wildcards must
                // come from the caller, for example "abc%".
                return cb.like(root.<String>get(relation.getLeftOperand()),(String)obj);
            case NOT_LIKE:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return cb.not(cb.like(root.<String>get(relation.getLeftOperand()),(String)obj));
            case REGEXP:
                // REGEXP is rejected here and not translated into any predicate.
                throw new UnsupportedOperationException("Regexp condition is unsupported");
            case EXISTS:
                // EXISTS: a true right operand requires the property to be non-null; false
                // requires it to be null.
                return relation.getBooleanRightOperand() ? cb.isNotNull(root.get(relation.getLeftOperand())) : cb.isNull(root.get(relation.getLeftOperand()));
            default:
                throw new IllegalArgumentException("Unknown operator: " + relation.getOperator());
        }
    }
}
