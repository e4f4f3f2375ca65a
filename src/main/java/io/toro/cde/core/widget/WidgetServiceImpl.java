/*
 * Service layer over a WidgetRepository for querying, saving and deleting widgets, and for moving
 * them to and from JSON files. Import and export use an optional ObjectMapper and fail with
 * IllegalStateException when none was injected. Export writes into a temporary directory that
 * afterPropertiesSet creates and destroy removes, so doExport needs the bean to be initialised
 * first. doImportAndSave and doFetchAndExport chain repository calls with these file operations.
 */
package io.toro.cde.core.widget;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.toro.cde.annotation.CdeTransactional;
import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.Names;
import io.toro.cde.core.common.Operator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileSystemUtils;

public class WidgetServiceImpl
        implements InitializingBean, DisposableBean, WidgetService {
    private static final Log LOG = LogFactory.getLog(WidgetServiceImpl.class);

    private static final Joiner DASH = Joiner.on("-");

    private static final String exportFileExtension = ".json";

    private final WidgetRepository widgetRepository;
    /**
     * Holds every exported file until destroy deletes the directory; null before
     * afterPropertiesSet runs.
     */
    private Path tmpDir; // helper for export
    private ObjectMapper objectMapper;

    @Autowired
    public WidgetServiceImpl(final WidgetRepository widgetRepository) {
        this.widgetRepository = widgetRepository;
    }

    /**
     * Optional. Without it, doImport and doExport throw IllegalStateException.
     */
    @Autowired(required = false)
    public void setObjectMapper(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        tmpDir = Files.createTempDirectory("widgets");
    }

    @Override
    @CdeTransactional
    public Collection<Widget> findWidgets() {
        return findWidgets(Filter.none());
    }

    @Override
    @CdeTransactional
    public Collection<Widget> findWidgets(final Filter filter) {
        // Any repository failure is logged and turned into an empty list, so callers cannot tell
        // an error from no matches.
        try {
            return ImmutableList.copyOf(widgetRepository.findAll(filter));
        } catch (final Exception ex) {
            LOG.warn("An error encountered while querying repository", ex);
            return ImmutableList.of();
        }
    }

    @Override
    @CdeTransactional
    public Widget findWidgetById(final String id) {
        return widgetRepository.findOne(id);
    }

    @Override
    @CdeTransactional
    public Widget findWidgetByName(final String name) {
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }

        // Exact-name match limited to one result; null when nothing matches.
        final Filter filter = Filter.builder()
                .limit(1)
                .condition(Filter
                        .Condition.create(
                        Filter.Condition.Relation.create(
                        Operator.Relational.EQUAL,
                        "name",
                        name)))
                .build();

        return Iterables.getFirst(widgetRepository.findAll(filter), null);
    }

    @Override
    @CdeTransactional
    public Widget saveWidget(final Widget widget) {
        Preconditions.checkNotNull(widget, "Can't save null widget");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(widget.getName()),
                "Widget name can't be empty");

        // Any exception from the repository is logged and replaced by WidgetServiceException with
        // a uniqueness hint. The original exception is not attached as its cause.
        try {
            return widgetRepository.save(widget);
        } catch (final Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("An error occurred while saving widget", e);
            }

            throw new WidgetServiceException(
                    "Failed to save widget. Make sure a widget name is unique");
        }
    }

    @Override
    @CdeTransactional
    public boolean deleteWidgetById(final String id) {
        // Only WidgetServiceException maps to false; other exceptions from delete propagate to the
        // caller.
        try {
            widgetRepository.delete(id);
            return true;
        } catch (final WidgetServiceException ex) {
            LOG.debug("Failed to delete widget with id " + id, ex);
            return false;
        }
    }

    @Override
    @CdeTransactional
    public boolean deleteWidget(final Widget widget) {
        // Same contract as deleteWidgetById.
        try {
            widgetRepository.delete(widget);
            return true;
        } catch (final WidgetServiceException ex) {
            LOG.debug("Failed to delete widget with id " + widget.getId(), ex);
            return false;
        }
    }

    @Override
    public Widget doImport(final File file) {
        Preconditions.checkState(objectMapper != null,
                "Configure an object mapper in context to enable import");
        Preconditions.checkArgument(file != null && file.isFile(),
                "File '%s' must be a non-directory file", file);

        // Reads the whole file as one Widget. An IOException, including malformed JSON, is
        // rethrown unchecked via Throwables.propagate.
        try (final InputStream fis = new BufferedInputStream(new FileInputStream(file))) {
            return objectMapper.readValue(fis, Widget.class);
        } catch (final IOException ex) {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    @CdeTransactional
    public Widget doImportAndSave(final File file) {
        final Widget widget = doImport(file);
        // Drops whatever id the file carried before saving, so the saved widget is not keyed by an
        // id taken from the file.
        widget.setId(null);
        return saveWidget(widget);
    }

    @Override
    public File doExport(final Widget widget) {
        Preconditions.checkState(objectMapper != null,
                "Configure an object mapper in context to enable export");
        Preconditions.checkArgument(widget != null, "Can't export null object");

        final String filename = generateFilename(widget);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(filename),
                "Couldn't generate filename for: %s", widget);

        // A second export with the same name and version reuses this path and overwrites the
        // earlier file.
        final File file = new File(tmpDir.toFile(), filename.concat(exportFileExtension));

        try (final OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // The exported copy has its id cleared; the caller's widget is not modified here.
            final Widget toExport = widget.toBuilder()
                    .id(null)
                    .build();

            objectMapper.writeValue(out, toExport);
            return file;
        } catch (final IOException ex) {
            throw Throwables.propagate(ex);
        }
    }

    @Override
    @CdeTransactional
    public File doFetchAndExport(final String widgetId) {
        // A missing widget gives IllegalArgumentException rather than an empty export.
        final Widget widget = findWidgetById(widgetId);
        if (widget == null) {
            throw new IllegalArgumentException(
                    "No widget with id '" + widgetId + "' found");
        }

        return doExport(widget);
    }

    /**
     * Requires a non-null name and a meta with a non-null version. A null anywhere throws
     * NullPointerException.
     */
    protected String generateFilename(final Widget widget) {
        String name = Preconditions.checkNotNull(widget.getName(), "null name");
        String version = Preconditions.checkNotNull(Preconditions.checkNotNull(widget.getMeta(),
                "null meta.version").getVersion(),
                "null meta.version");

        // Dashes inside the parts become underscores, so the only dashes left are the separators
        // between widget, name and version.
        name = name.replaceAll("-", "_");
        version = version.replaceAll("-", "_");

        // Example: name my-app with version 1-0 gives widget-my_app-1_0 before normalisation.
        final String result = DASH.join("widget", name, version);
        return Names.normalizeForFilename(result);
    }

    @Override
    public FileFilter getImportableWidgetFileFilter() {
        return (final File pathname) -> {
            // Accepts names like widget-my_app-1_0.json. The name needs the prefix widget, two
            // non-empty segments of letters, digits, dots, underscores or dashes, and a .json
            // suffix. Because segments may also contain dashes, the match does not depend on the
            // underscore substitution.
            final String pattern = "^widget-[a-zA-Z0-9._-]+-[a-zA-Z0-9._-]+\\.json$";
            return pathname.getName().matches(pattern);
        };
    }

    @Override
    public void destroy() throws Exception {
        // delete temp now
        try {
            // Failures while removing the directory are swallowed so shutdown continues.
            FileSystemUtils.deleteRecursively(tmpDir);
        } catch (final Exception e) { // NOPMD
        }
    }
}
