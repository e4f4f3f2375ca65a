package io.toro.cde.core.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A front-end framework a widget is written for.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Framework {
    private String name;
    private String version;
}
