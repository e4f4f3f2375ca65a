/*
 * Turns markdown into HTML by parsing the source into a CommonMark node tree and rendering that
 * tree. The parser and renderer are built once per instance, with default options.
 */
package io.toro.cde.core.processor;

import io.toro.cde.annotation.CompilerMetadata;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Markdown to HTML (CommonMark).
 */
@CompilerMetadata(language = "markdown", ext = "md", type = "html")
public class MarkdownCompiler implements Compiler {

    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    @Override
    public String compile(String source) {
        return renderer.render(parser.parse(source));
    }
}
