package io.toro.integrate.database;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Driver;

import java.sql.SQLException;
import java.util.List;

/**
 * manage the datasource, save, delete, get, start, stop, close.
 *
 */
public interface DataSourceManager extends AutoCloseable {

    /**
     * Get data source.
     *
     * @param name not null
     * @return nullable
     * @throws NullPointerException if name is null
     */
    DataSource getDataSource(String name);

    /**
     * Save the initial config. <p>
     * <p>
     * Must take ownership of the given config. <br>
     * <p>
     * Must not mutate the config. <br>
     * <p>
     * May modify any field in the config to achieve further internal, <br>
     * additional consistency.
     *
     * @param config not null
     * @throws NullPointerException if {@code config} is null
     */
    void saveConfig(Database config);

    /**
     * Delete a config.
     *
     * @param name not null
     * @return true if deleted, false otherwise
     * @throws NullPointerException if {@code name} is null
     */
    boolean deleteConfig(String name);

    /**
     * test to config. <p>
     * <p>
     * Must take ownership of the given config. <br>
     * <p>
     * Must not mutate the config. <br>
     * <p>
     * May modify any field in the config to achieve further internal, <br>
     * additional consistency.
     *
     * @param config not null
     * @throws NullPointerException if {@code config} is null
     */
    void testConfig(Database config) throws SQLException;

    /**
     * Check if data source with name exists.
     *
     * @param name not null
     * @return true if there's a data source with specified {@code name}, false otherwise
     * @throws NullPointerException if {@code name} is null
     */
    boolean containsDataSource(String name);

    /**
     * Start specified data source.
     *
     * @param name Name of data source to start.
     */
    void startDataSource(String name);

    /**
     * Stop specified data source.
     *
     * @param name Name of source to stop.
     */
    void stopDataSource(String name);

    /**
     * Get all data sources.
     *
     * @return All data sources in manager.or an empty list
     */
    List<DataSource> getDataSources();

    /**
     * Get all data sources.
     * The resulting collection may be empty if the page is out of bounds.
     *
     * @param pageable container for page properties
     * @return Data sources in specified page.or an empty list
     */
    Page<DataSource> getDataSources(Pageable pageable);

    /**
     * get All Drivers.
     *
     * @return not null
     */
    List<Driver> getDrivers();
}
