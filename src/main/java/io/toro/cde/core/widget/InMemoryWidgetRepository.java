/*
 * Rejects saves of widgets whose name is already used by a different stored widget, then hands the
 * batch to the in-memory base repository. The duplicate check is one query: a single filter built
 * from all entities and run through findAll before anything is written.
 */
package io.toro.cde.core.widget;

import com.google.common.collect.Iterables;

import io.toro.cde.core.InMemoryCdeModelRepository;
import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.Operator;

public class InMemoryWidgetRepository
        extends InMemoryCdeModelRepository<Widget>
        implements WidgetRepository {

    @Override
    public <S extends Widget> Iterable<S> save(final Iterable<S> entities) {
        // One OR branch per entity; a stored widget counts as a duplicate if it matches any
        // branch.
        final Filter.Condition.Builder duplicatesCondition = Filter.Condition.orBuilder();

        for (final S entity : entities) {
            // Branch: different id but same name. The id test keeps an entity from clashing with
            // its own stored copy when it is re-saved.
            duplicatesCondition.condition(
                    Filter.Condition.andBuilder()
                    .relation(
                            Filter.Condition.Relation.create(
                            Operator.Relational.NOT_EQUAL,
                            "id",
                            getId(entity)))
                    .relation(
                            Filter.Condition.Relation.create(
                            Operator.Relational.EQUAL,
                            "name",
                            entity.getName()))
                    .build());
        }

        final Filter duplicatesFilter = Filter.builder()
                .condition(duplicatesCondition.build())
                .build();

        final Iterable<Widget> widgets = findAll(duplicatesFilter);
        // The message lists the names of the stored widgets that matched, e.g. [ alpha beta ].
        // Nothing is saved when any widget matches.
        if (!Iterables.isEmpty(widgets)) {
            final StringBuilder duplicatedNames = new StringBuilder("[ ");
            for (final Widget widget : widgets) {
                duplicatedNames.append(widget.getName()).append(" ");
            }

            duplicatedNames.append("]");

            throw new IllegalArgumentException(
                    "Unable to perform save operation because of " +
                    "duplicate Widget name(s): " + duplicatedNames.toString() + ". " +
                    "Widget names must be unique.");
        }

        return super.save(entities);
    }
}
