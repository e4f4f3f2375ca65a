package io.toro.cde.core.script;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.io.CharStreams;
import com.google.common.io.LineProcessor;

import io.toro.cde.annotation.CdeTransactional;
import io.toro.cde.core.CdeModel;
import io.toro.cde.core.common.Filter;
import io.toro.cde.core.common.Operator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

@CdeTransactional
public class ScriptServiceImpl implements InitializingBean, DisposableBean, ScriptService {
    private static final Logger LOG = LoggerFactory.getLogger(ScriptServiceImpl.class);
    /**
     * Joins the parts of an export name; dashes inside the parts are replaced in generateFilename
     * so that only these separators remain.
     */
    private static final Joiner DASH = Joiner.on("-");

    private final ScriptRepository scriptRepository;

    /**
     * Null until afterPropertiesSet runs; every export directory is resolved inside it.
     */
    private Path tmpDir;
    /**
     * Optional dependency: without it the repository methods still work, but doImport and doExport
     * fail with IllegalStateException.
     */
    private ObjectMapper objectMapper;

    @Autowired
    public ScriptServiceImpl(ScriptRepository scriptRepository) {
        this.scriptRepository = scriptRepository;
    }

    @Autowired(required = false)
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        this.tmpDir = Files.createTempDirectory("scripts");
    }

    @Override
    public Collection<Script> findScripts() {
        return ImmutableList.copyOf(scriptRepository.findAll());
    }

    @Override
    public Collection<Script> findScripts(Filter filter) {
        // Any exception from the filtered query is logged and turned into an empty list, so a
        // caller sees the same result for a failed query as for no matches.
        try {
            return ImmutableList.copyOf(scriptRepository.findAll(filter));
        }
        catch (Exception ex) {
            LOG.warn("An error encountered while querying repository", ex);

            // Return empty collection
            return ImmutableList.of();
        }
    }

    @Override
    public Script findScriptById(String id) {
        return scriptRepository.findOne(id);
    }

    @Override
    public Script findScriptByName(String name) {
        // A null or empty name returns null without querying the repository.
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }

        // Build simple filter
        Filter filter = Filter.builder()
                .limit(1)
                .condition(Filter.Condition.create(Filter.Condition.Relation.create(Operator.Relational.EQUAL, "name", name)))
                .build();

        // Query repository & return first result or null
        return Iterables.getFirst(scriptRepository.findAll(filter), null);
    }

    @Override
    public Script saveScript(Script script) {
        return scriptRepository.save(script);
    }

    @Override
    public boolean deleteScriptById(String id) {
        scriptRepository.delete(id);
        // The result is true whenever delete returns; a failure shows up only as an exception
        // thrown by delete.
        return true;
    }

    @Override
    public Script doImport(File dir) {
        Preconditions.checkState(objectMapper != null, "Configure an object mapper in context to enable import");
        Preconditions.checkArgument(dir != null && dir.isDirectory(), "File '%s' must be a directory", dir);

        final String name = dir.getName();
        // The metadata is expected at <dirName>.json inside the directory, which is what doExport
        // produces because it uses one generated name for both the directory and its JSON file.
        final File metadata = new File(dir, name.concat(".json"));
        Preconditions.checkArgument(metadata.isFile(), "Metadata '%s' does not exist", dir);

        // Load Script
        Script script;
        try (InputStream input = new BufferedInputStream(new FileInputStream(metadata))) {
            script = objectMapper.readValue(input, Script.class);
        }
        catch (IOException ex) {
            throw Throwables.propagate(ex);
        }
        // Jackson's readValue returns null when the file holds the JSON literal null, so that case
        // is rejected here.
        Preconditions.checkState(script != null, "No script was loaded from '%s'. Make sure it's valid", metadata);

        // List all files in the directory except the metadata file
        final File[] actualFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !metadata.equals(pathname);
            }
        });

        // Rebuild script with actual files
        Script.Builder scriptBuilder = script.toBuilder();
        for (final File actualFile : actualFiles) {
            try (Reader reader = new BufferedReader(new FileReader(actualFile))) {
                LineProcessor<CdeModel.File> processor = new LineProcessor<CdeModel.File>() {
                    private final AtomicInteger lineNumber = new AtomicInteger(0);
                    private final StringBuilder contentBuilder = new StringBuilder(2048);
                    private CdeModel.File.Builder fileBuilder;

                    @Override
                    public boolean processLine(String line) throws IOException {
                        if (lineNumber.getAndIncrement() < 1) {
                            if (line.startsWith("/*") && line.endsWith("*/")) {
                                // Drops the two-character markers at both ends, leaving only the
                                // JSON between them.
                                String properties = line.substring(2, line.length() - 2);
                                try {
                                    fileBuilder = objectMapper.readValue(properties, CdeModel.File.class).toBuilder();
                                }
                                catch (Exception ex) {
                                    LOG.error("Failed to parse properties. First line found was: '{}', with cause: {}", line, ex);
                                    // Returning false ends reading with no builder, so getResult
                                    // gives null and this file is skipped.
                                    return false;
                                }
                            }
                        }
                        else {
                            // No metadata -> return false
                            if (fileBuilder == null) {
                                // Ends the read early; CharStreams.readLines then returns
                                // getResult, which is null here.
                                return false;
                            }

                            // Append line to content
                            contentBuilder.append(line).append(System.lineSeparator());
                        }

                        // Read more lines...
                        return true;
                    }

                    @Override
                    public CdeModel.File getResult() {
                        // Content is taken only from lines after the properties line; a file
                        // without one gives no result.
                        return fileBuilder == null ? null : fileBuilder.content(contentBuilder.toString().trim()).build();
                    }
                };

                // Feeds lines to the processor until it returns false or input ends, then returns
                // its getResult.
                CdeModel.File cdeFile = CharStreams.readLines(reader, processor);
                // A null result means the file had no valid header line, and the file is left out
                // of the script.
                if (cdeFile != null) {
                    scriptBuilder.file(actualFile.getName(), cdeFile);
                }
            }
            catch (IOException ex) {
                throw Throwables.propagate(ex);
            }
        }

        return scriptBuilder.build();
    }

    @Override
    public Script doImportAndSave(File file) {
        final Script script = doImport(file);
        return saveScript(script);
    }

    @Override
    public File doExport(Script script) {
        Preconditions.checkState(objectMapper != null, "Configure an object mapper in context to enable export");
        Preconditions.checkArgument(script != null, "Can't export null object");

        // Decide on filename
        final String filename = generateFilename(script);
        // A missing name, id or version already fails with NullPointerException inside
        // generateFilename; this check covers an override that returns null or empty.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(filename), "Couldn't generate filename for: %s", script);

        // Exporting the same script again targets the same directory, and FileOutputStream
        // truncates any file it rewrites there.
        final File exportDir = resolveWithin(tmpDir.toFile(), filename);
        try {
            Files.createDirectories(exportDir.toPath());
        }
        catch (IOException ex) {
            throw Throwables.propagate(ex);
        }

        // Backup script files & prepare export
        final Map<String, CdeModel.File> files = script.getFiles();

        // Write metadata
        File metadata = resolveWithin(exportDir, filename.concat(".json"));
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(metadata))) {
            // Files go into their own files, so the metadata JSON holds a copy with an empty file
            // map; the passed script keeps its files.
            objectMapper.writeValue(out, script.toBuilder().clearFiles().build());
        }
        catch (IOException ex) {
            throw Throwables.propagate(ex);
        }

        for (Map.Entry<String, CdeModel.File> entry : files.entrySet()) {
            // Each map key becomes a file name, and resolveWithin rejects keys such as "../x" or
            // "." that would land outside exportDir.
            File fileOut = resolveWithin(exportDir, entry.getKey());

            // Write file content.
            // File format: JSON encoded file, in comment block, followed by actual file contents
            // /* * json(fileBare) * /
            // file contents
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(fileOut))) {

                // Write JSON first
                String content = entry.getValue().getContent();
                // Content is held aside and blanked in a copy, so the JSON header carries only the
                // properties and the entry keeps its content.
                String meta = objectMapper.writeValueAsString(entry.getValue().toBuilder().content("").build());
                // doImport reads a header only when all of it is on the first line, so this JSON
                // must be written without line breaks.
                meta = "/*".concat(meta).concat("*/");
                // getBytes uses the platform default charset, the same one that FileReader uses in
                // doImport.
                out.write(meta.getBytes());
                out.write(System.lineSeparator().getBytes());

                // Write file
                out.write(content.getBytes());
            }
            catch (IOException ex) {
                throw Throwables.propagate(ex);
            }
        }

        // The result is the directory that holds the metadata file and all the script files, not a
        // single archive.
        return exportDir;
    }

    @Override
    public File doFetchAndExport(String scriptId) {
        Script script = findScriptById(scriptId);
        // An unknown id fails here instead of passing null to doExport.
        if (script == null) {
            throw new IllegalArgumentException("No script with id '" + scriptId + "' found");
        }

        return doExport(script);
    }

    /**
     * Both paths are normalized and compared by Path.startsWith, which matches whole name
     * elements. With base /t/a, the name "b/c" is accepted, "../x" normalizes to /t/x and is
     * rejected, and an empty name resolves to the base itself and is rejected.
     */
    private static File resolveWithin(File baseDir, String name) {
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        Preconditions.checkArgument(resolved.startsWith(base) && !resolved.equals(base),
                "'%s' does not resolve to a location inside '%s'", name, baseDir);
        return resolved.toFile();
    }

    /**
     * Turns every dash in the parts, and every dot in the version, into an underscore. For
     * example, name "my-app", id "ab-1" and version "1.0-rc" give "script-my_app-ab_1-1_0_rc".
     */
    protected String generateFilename(Script script) {
        String name = Preconditions.checkNotNull(script.getName(), "null name");
        String id = Preconditions.checkNotNull(script.getId(), "null id");
        String version = Preconditions.checkNotNull(Preconditions.checkNotNull(script.getMeta(), "null meta.version").getVersion(), "null meta.version");

        name = name.replaceAll("-", "_");
        id = id.replaceAll("-", "_");
        version = version.replaceAll("-", "_").replaceAll("\\.", "_");
        return DASH.join("script", name, id, version);
    }

    @Override
    public void destroy() throws Exception {
        try {
            // Any failure is ignored so that shutdown continues; the temporary directory may then
            // remain on disk.
            org.springframework.util.FileSystemUtils.deleteRecursively(this.tmpDir);
        }
        catch (Exception ex) {
            // Swallow error
        }
    }
}
