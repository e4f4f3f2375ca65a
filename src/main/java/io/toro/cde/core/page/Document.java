package io.toro.cde.core.page;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Function;

import io.toro.cde.core.widget.Widget;
import io.toro.cde.core.widget.WidgetContainer;
import io.toro.cde.core.widget.WidgetService;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The contents of a page: a tree of widgets and widget containers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class Document {

    /**
     * Nodes are told apart by their properties: a container has "contents", a widget the widget's.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = Widget.class)
    @JsonSubTypes({@JsonSubTypes.Type(Widget.class), @JsonSubTypes.Type(WidgetContainer.class)})
    @lombok.Builder.Default
    private List<Object> contents = new ArrayList<>();

    /**
     * Maps the nodes of a tree: each node goes through the first function whose class it is an
     * instance of (in the map's order), or through {@code otherwise} when none is, or is kept when
     * that is null. Containers that come out are copied with their contents mapped the same way.
     *
     * @return a new list of the mapped nodes
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Object> getContents(List<Object> contents,
                                    Function<Object, ?> otherwise,
                                    Map<Class<?>, ? extends Function<?, ?>> functions) {
        final List<Object> result = new ArrayList<>(contents.size());
        for (Object node : contents) {
            Function function = otherwise;
            for (Map.Entry<Class<?>, ? extends Function<?, ?>> entry : functions.entrySet()) {
                if (entry.getKey().isInstance(node)) {
                    function = entry.getValue();
                    break;
                }
            }
            Object mapped = function == null ? node : function.apply(node);
            if (mapped instanceof WidgetContainer) {
                mapped = new WidgetContainer(getContents(((WidgetContainer) mapped).getContents(), otherwise, functions));
            }
            result.add(mapped);
        }
        return result;
    }

    /**
     * Replaces, in place, each widget of the tree by the one the service holds under its id, such
     * as a stripped widget by the full one. Widgets the service doesn't know are kept.
     */
    public void loadContents(WidgetService widgetService) {
        loadContents(contents, widgetService);
    }

    private static void loadContents(List<Object> nodes, WidgetService widgetService) {
        for (ListIterator<Object> it = nodes.listIterator(); it.hasNext(); ) {
            final Object node = it.next();
            if (node instanceof Widget && ((Widget) node).getId() != null) {
                final Widget widget = widgetService.findWidgetById(((Widget) node).getId());
                if (widget != null) {
                    it.set(widget);
                }
            } else if (node instanceof WidgetContainer) {
                loadContents(((WidgetContainer) node).getContents(), widgetService);
            }
        }
    }
}
