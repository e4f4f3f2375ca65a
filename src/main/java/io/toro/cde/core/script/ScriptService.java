package io.toro.cde.core.script;

import io.toro.cde.core.common.Filter;

import java.io.File;
import java.util.Collection;

/**
 * Scripts, and their import from and export to folders of files.
 */
public interface ScriptService {

    Collection<Script> findScripts();

    Collection<Script> findScripts(Filter filter);

    Script findScriptById(String id);

    Script findScriptByName(String name);

    Script saveScript(Script script);

    boolean deleteScriptById(String id);

    /**
     * Reads a folder written by {@link #doExport(Script)}.
     */
    Script doImport(File dir);

    Script doImportAndSave(File dir);

    /**
     * Writes the script as a folder: its meta data as JSON, then each file with a header line.
     *
     * @return the folder
     */
    File doExport(Script script);

    File doFetchAndExport(String scriptId);
}
