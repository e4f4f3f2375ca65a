package io.toro.cde.core.widget;

import io.toro.cde.core.common.Filter;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

/**
 * Widgets, and their import from and export to JSON files.
 */
public interface WidgetService {

    Collection<Widget> findWidgets();

    Collection<Widget> findWidgets(Filter filter);

    Widget findWidgetById(String id);

    Widget findWidgetByName(String name);

    /**
     * @throws WidgetServiceException when the widget can't be saved, e.g. for a name in use
     */
    Widget saveWidget(Widget widget);

    boolean deleteWidgetById(String id);

    boolean deleteWidget(Widget widget);

    Widget doImport(File file);

    Widget doImportAndSave(File file);

    File doExport(Widget widget);

    File doFetchAndExport(String widgetId);

    FileFilter getImportableWidgetFileFilter();
}
