/*
 * Keeps one key-value map per file, plus a single comment map keyed by property key that both
 * files share. Reads use a merged view in which override values replace main ones. Writes pick a
 * file through target, change that file's map, and rewrite the whole file from the map through
 * save and text. load parses a file into its map and pairs each key with the comment lines just
 * above it. Every public method that touches the maps is synchronized on the instance.
 */
package io.toro.integrate.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Properties kept in a main file and an optional override file, whose values win. Writes go to
 * the main file unless it is made read-only, or the key is set in the override file; each write
 * is saved at once, with the comments set on the keys.
 */
public class TOROProperties {

    private final Path mainPath;
    private final Path overridePath;
    private final Logger logger;
    /**
     * Insertion order is the order keys are written back, so a saved file keeps the order it was
     * read in, with new keys at the end.
     */
    private final Map<String, String> mainValues = new LinkedHashMap<>();
    private final Map<String, String> overrideValues = new LinkedHashMap<>();
    /**
     * Holds comments for keys of either file; load adds to it and never clears it, so a comment
     * stays with its key across refresh until remove or setComment replaces it.
     */
    private final Map<String, String> comments = new LinkedHashMap<>();
    /**
     * When false and an override file is set, every write goes to the override file, and remove
     * leaves main entries in place.
     */
    private boolean mainPropertiesMutable = true;
    private boolean mainPropertiesLoaded;
    private boolean overridePropertiesLoaded;

    public TOROProperties(Path mainPath, Logger logger) {
        this(mainPath, null, logger);
    }

    public TOROProperties(Path mainPath, Path overridePath, Logger logger) {
        this.mainPath = mainPath;
        this.overridePath = overridePath;
        this.logger = logger;
        // A missing file just leaves its map empty and its loaded flag false.
        refresh();
    }

    public synchronized void refresh() {
        mainPropertiesLoaded = load(mainPath, mainValues);
        overridePropertiesLoaded = overridePath != null && load(overridePath, overrideValues);
    }

    private boolean load(Path path, Map<String, String> values) {
        values.clear();
        if (!Files.exists(path)) {
            return false;
        }
        try {
            String text = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
            Properties properties = new Properties();
            // Values come from this whole-file parse, which handles escapes, continuations and
            // repeated keys (the last one wins); the line pass below only finds which keys appear
            // and which comments precede them.
            properties.load(new StringReader(text));
            List<String> comment = new ArrayList<>();
            StringBuilder entry = new StringBuilder();
            for (String line : text.split("\r?\n")) {
                String trimmed = line.trim();
                // Comment lines count only outside a continued entry; the marker and surrounding
                // spaces are dropped, so "# Port number" is kept as "Port number".
                if (entry.length() == 0 && (trimmed.startsWith("#") || trimmed.startsWith("!"))) {
                    comment.add(trimmed.substring(1).trim());
                    continue;
                }
                // A blank line cuts a comment off from the next key: with "# a", an empty line,
                // then "k=v", k gets no comment.
                if (entry.length() == 0 && trimmed.isEmpty()) {
                    comment.clear();
                    continue;
                }
                entry.append(line).append('\n');
                // A trailing backslash continues the entry, so lines are gathered until one that
                // doesn't end with it; parsing the gathered entry alone then yields its key
                // however it is escaped.
                if (trimmed.endsWith("\\")) {
                    continue;
                }
                Properties one = new Properties();
                one.load(new StringReader(entry.toString()));
                for (String key : one.stringPropertyNames()) {
                    values.put(key, properties.getProperty(key));
                    if (!comment.isEmpty()) {
                        // Several comment lines are joined with newlines; text turns each back
                        // into a '#' line.
                        comments.put(key, String.join("\n", comment));
                    }
                }
                comment.clear();
                entry.setLength(0);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            logger.error(String.format("Unable to load properties [%s]: %s", path, e.getMessage()));
            return false;
        }
    }

    private Path target(String key) {
        // Example: with an override file, a mutable main file and key "a" only in main, put("a")
        // writes main; if "a" is also in the override file, the write goes there, since a main
        // value would stay hidden. Without an override file every write goes to main, whatever
        // mainPropertiesMutable says. target(null) matches no key, so it picks the override file
        // only when main is read-only.
        if (overridePath != null && (!mainPropertiesMutable || overrideValues.containsKey(key))) {
            return overridePath;
        }
        return mainPath;
    }

    private Map<String, String> values(Path path) {
        return path == mainPath ? mainValues : overrideValues;
    }

    private Map<String, String> merged() {
        // Main entries first, override entries on top: main {a=1,b=2} and override {b=3,c=4} give
        // {a=1,b=3,c=4}.
        Map<String, String> merged = new LinkedHashMap<>(mainValues);
        merged.putAll(overrideValues);
        return merged;
    }

    public synchronized String get(String key) {
        return merged().get(key);
    }

    public synchronized String getOrDefault(String key, String defaultValue) {
        return merged().getOrDefault(key, defaultValue);
    }

    public synchronized int size() {
        return merged().size();
    }

    /**
     * Get the properties with multiple values (i.e. comma separated) on an array
     *
     * @return the values, or the default value stored in a new array when the key is absent
     */
    public synchronized String[] getStringArray(String key, String[] defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue == null ? null : defaultValue.clone();
        }
        // "a, b,,c," gives ["a","b","","c"]: each piece is trimmed, an empty middle piece is kept
        // and trailing empty ones are dropped by split.
        String[] values = value.split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    public synchronized String put(String key, String value) {
        // The returned value comes from the merged view before the write, so it may come from the
        // other file.
        String previous = get(key);
        Path path = target(key);
        values(path).put(key, value);
        save(path);
        return previous;
    }

    public synchronized String remove(String key) {
        String previous = get(key);
        if (overrideValues.remove(key) != null) {
            save(overridePath);
        }
        // A read-only main file keeps its entry, so get still returns the main value after this
        // call, though the comment below is dropped.
        if (mainPropertiesMutable && mainValues.remove(key) != null) {
            save(mainPath);
        }
        comments.remove(key);
        return previous;
    }

    public synchronized String getComment(String key) {
        return comments.get(key);
    }

    public synchronized void setComment(String key, String comment) {
        comments.put(key, comment);
        // Saved to the file put would use for this key; the comment appears there only if that
        // file's map holds the key.
        save(target(key));
    }

    public synchronized void update(InputStream inputStream) throws IOException {
        Properties properties = new Properties();
        properties.load(inputStream);
        update(properties);
    }

    public synchronized void update(Properties properties) {
        // All keys go to one file: main, or the override file when main is read-only. Unlike put,
        // a key already in the override file is written to main when main is mutable, and the
        // override value keeps hiding it.
        Path path = target(null);
        for (String key : properties.stringPropertyNames()) {
            values(path).put(key, properties.getProperty(key));
        }
        save(path);
    }

    public synchronized void setMainPropertiesMutable(boolean mainPropertiesMutable) {
        this.mainPropertiesMutable = mainPropertiesMutable;
    }

    public boolean isMainPropertiesLoaded() {
        return mainPropertiesLoaded;
    }

    public boolean isOverridePropertiesLoaded() {
        return overridePropertiesLoaded;
    }

    private void save(Path path) {
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // The whole file is rewritten from its map; a failure is only logged, so the in-memory
            // value stays changed and put still returns normally.
            Files.write(path, text(values(path), null).getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            logger.error(String.format("Unable to save properties [%s]: %s", path, e.getMessage()));
        }
    }

    // Properties-file text, escaped as Properties.store does, each key after its comment.
    private String text(Map<String, String> values, String header) {
        StringBuilder text = new StringBuilder();
        if (header != null) {
            text.append("#").append(header.replace("\n", "\n#")).append('\n');
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String comment = comments.get(entry.getKey());
            if (comment != null) {
                text.append("#").append(comment.replace("\n", "\n#")).append('\n');
            }
            Properties one = new Properties();
            one.setProperty(entry.getKey(), entry.getValue());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // store does the escaping of keys and values, but writes a date comment line
                // first, which the next lines drop by keeping only what follows the first newline.
                one.store(out, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String stored = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            text.append(stored.substring(stored.indexOf('\n') + 1));
        }
        return text.toString();
    }

    public synchronized void writeTo(OutputStream outputStream) {
        try {
            // Writes the merged view of both files with no header; a write error is logged, not
            // thrown.
            outputStream.write(toString().getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            logger.error("Unable to write properties: " + e.getMessage());
        }
    }

    public synchronized String toString(String comment) {
        // The comment becomes the header, above the first key.
        return text(merged(), comment);
    }

    @Override
    public synchronized String toString() {
        return toString(null);
    }
}
