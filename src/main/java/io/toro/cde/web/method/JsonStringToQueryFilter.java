package io.toro.cde.web.method;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.Operator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a {@link Filter} from JSON, given as an object or as a string holding one:
 * <pre>
 * {"condition": {"operator": "OR",
 *                "relations": [{"operator": "EQUAL", "leftOperand": "name", "rightOperand": "a"}],
 *                "conditions": [ ...nested conditions... ]},
 *  "orders": [{"propertyName": "name", "ascending": false}],
 *  "skip": 10, "limit": 5}
 * </pre>
 * Every part may be left out: a condition's operator is AND by default, an order is ascending,
 * and a right operand that is not an array is its only value.
 */
public class JsonStringToQueryFilter extends JsonDeserializer<Filter> {

    @Override
    public Filter deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        final ObjectCodec codec = parser.getCodec();
        JsonNode node = codec.readTree(parser);
        if (node.isTextual()) {
            node = codec.readTree(codec.getFactory().createParser(node.asText()));
        }

        final Filter.Builder filter = Filter.builder();
        if (node.hasNonNull("condition")) {
            filter.condition(condition(node.get("condition"), codec));
        }
        for (final JsonNode order : node.path("orders")) {
            filter.order(new Filter.Order(order.path("propertyName").asText(), order.path("ascending").asBoolean(true)));
        }
        filter.skip(node.path("skip").asInt(0));
        if (node.hasNonNull("limit")) {
            filter.limit(node.get("limit").asInt());
        }
        return filter.build();
    }

    private static Filter.Condition condition(final JsonNode node, final ObjectCodec codec) throws IOException {
        final Filter.Condition.Builder condition = Filter.Condition.builder()
                .operator(Operator.Conditional.valueOf(node.path("operator").asText("AND")));
        for (final JsonNode relation : node.path("relations")) {
            final JsonNode right = relation.path("rightOperand");
            final List<Object> values = new ArrayList<>();
            for (final JsonNode value : right.isArray() ? right : List.of(right)) {
                values.add(codec.treeToValue(value, Object.class));
            }
            condition.relation(new Filter.Condition.Relation(
                    Operator.Relational.valueOf(relation.path("operator").asText()),
                    relation.path("leftOperand").asText(),
                    values));
        }
        for (final JsonNode subCondition : node.path("conditions")) {
            condition.condition(condition(subCondition, codec));
        }
        return condition.build();
    }
}
