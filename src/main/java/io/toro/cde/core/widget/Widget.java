package io.toro.cde.core.widget;

import io.toro.cde.core.CdeModel;
import io.toro.cde.core.common.Framework;
import io.toro.cde.core.processor.CompilerManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A widget: source files keyed by language ("html", "css", "javascript", "markdown", ...), their
 * compiled output and the resources it loads.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class Widget implements CdeModel {
    private String id;
    private String name;
    private Framework framework;
    private Map<String, CdeModel.File> files;
    private Map<String, String> compiled;
    private CdeModel.Meta meta;
    private List<String> resources;

    /**
     * Compiles each file whose language has a compiler in the manager.
     *
     * @return the compiled output keyed like the files
     */
    public Map<String, String> getCompiled(CompilerManager compilerManager) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (files != null) {
            files.forEach((language, file) -> {
                if (file != null && file.getContent() != null) {
                    compilerManager.getCompiler(language)
                            .ifPresent(compiler -> result.put(language, compiler.compile(file.getContent())));
                }
            });
        }
        return result;
    }
}
