package io.toro.cde.core.widget;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A node of a page's document that holds other nodes: widgets and containers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WidgetContainer {
    /**
     * Nodes are told apart by their properties: a container has "contents", a widget the widget's.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = Widget.class)
    @JsonSubTypes({@JsonSubTypes.Type(Widget.class), @JsonSubTypes.Type(WidgetContainer.class)})
    private List<Object> contents = new ArrayList<>();
}
