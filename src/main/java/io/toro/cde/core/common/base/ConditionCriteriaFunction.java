/*
 * Turns a filter condition tree into Hibernate restrictions and adds them to the one Criteria
 * given at construction. apply walks the tree recursively: each level becomes a conjunction or
 * disjunction holding its own relations first and then its nested conditions, and only the top
 * junction is added to the Criteria. A null condition returns the Criteria unchanged. Because add
 * changes and returns that same shared Criteria, each further call to apply stacks another
 * restriction onto it.
 */
package io.toro.cde.core.common.base;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.Operator;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;

public class ConditionCriteriaFunction implements Function<Filter.Condition,Criteria> {
    private final Criteria baseCriteria;

    public ConditionCriteriaFunction(Criteria baseCriteria){
        // Checked here so a missing Criteria fails at construction instead of on the first apply.
        this.baseCriteria = Preconditions.checkNotNull(baseCriteria,"baseCriteria can't be null");
    }

    @Override
    public Criteria apply(Filter.Condition input) {
        if (input==null) {
            return baseCriteria;
        }
        return baseCriteria.add(buildCondition(input));
    }

    /**
     * Only AND and OR are accepted; any other operator throws before any relation is built, so a
     * bad nested operator aborts the whole tree.
     */
    private Criterion buildCondition(Filter.Condition condition){
        Junction junction;
        if (condition.getOperator() == Operator.Conditional.AND) {
            junction = Restrictions.conjunction();
        } else if (condition.getOperator() == Operator.Conditional.OR) {
            junction = Restrictions.disjunction();
        } else {
            throw new IllegalArgumentException("Unknown operator "+condition.getOperator());
        }

        for (Filter.Condition.Relation relation : condition.getRelations()) {
            junction.add(buildRelation(relation));
        }
        for (Filter.Condition subCondition : condition.getConditions()) {
            junction.add(buildCondition(subCondition));
        }

        return junction;
    }

    private Criterion buildRelation(Filter.Condition.Relation relation) {
        switch(relation.getOperator()) {
            case BETWEEN:
                // BETWEEN reads the first two elements of the right operand as the bounds, ignores
                // any further ones, and throws IndexOutOfBoundsException when fewer than two are
                // given; for example [10, 20] gives "between 10 and 20".
                Object lo = Iterables.get(relation.getRightOperand(),0);
                Object hi = Iterables.get(relation.getRightOperand(),1);
                return Restrictions.between(relation.getLeftOperand(),lo,hi);
            case EQUAL:
                // getOnlyElement throws NoSuchElementException on an empty operand and
                // IllegalArgumentException on more than one, so every single-value operator needs
                // exactly one value.
                Object obj = Iterables.getOnlyElement(relation.getRightOperand());
                return Restrictions.eq(relation.getLeftOperand(),obj);
            case NOT_EQUAL:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return Restrictions.not(Restrictions.eq(relation.getLeftOperand(),obj));
            case GREATER_THAN:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return Restrictions.gt(relation.getLeftOperand(),obj);
            case GREATER_THAN_EQUAL:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return Restrictions.ge(relation.getLeftOperand(),obj);
            case LESS_THAN:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return Restrictions.lt(relation.getLeftOperand(),obj);
            case LESS_THAN_EQUAL:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return Restrictions.le(relation.getLeftOperand(),obj);
            case IN:
                // The whole right operand is used as the value list, so its size is not checked
                // here.
                return Restrictions.in(relation.getLeftOperand(), relation.getRightOperand());
            case NOT_IN:
                return Restrictions.not(Restrictions.in(relation.getLeftOperand(), relation.getRightOperand()));
            case LIKE:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return Restrictions.like(relation.getLeftOperand(),obj);
            case NOT_LIKE:
                obj = Iterables.getOnlyElement(relation.getRightOperand());
                return Restrictions.not(Restrictions.like(relation.getLeftOperand(),obj));
            case REGEXP:
                // Appending an empty string turns the element into text through its string form,
                // so a null element becomes the text "null".
                String regexp = Iterables.getOnlyElement(relation.getRightOperand())+"";
                // the pattern is bound as a parameter, never concatenated into the SQL; the property
                // is the column of the root's alias, so it must be a plain name
                Preconditions.checkArgument(relation.getLeftOperand().matches("\\w+"), "Invalid property '%s'", relation.getLeftOperand());
                // Hibernate replaces {alias} with the root entity's SQL alias, so a left operand
                // "name" gives "{alias}.name REGEXP ?". The REGEXP keyword is passed through as
                // raw SQL, so whether it works depends on the database.
                return Restrictions.sqlRestriction("{alias}." + relation.getLeftOperand() + " REGEXP ?", regexp, StandardBasicTypes.STRING);
            case EXISTS:
                // EXISTS takes a boolean right operand: true keeps rows where the property is not
                // null, false keeps rows where it is null.
                return relation.getBooleanRightOperand() ? Restrictions.isNotNull(relation.getLeftOperand()) : Restrictions.isNull(relation.getLeftOperand());
            default:
                throw new IllegalArgumentException("Unknown operator: " + relation.getOperator());
        }
    }
}
