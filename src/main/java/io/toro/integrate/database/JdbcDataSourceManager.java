package io.toro.integrate.database;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

/**
 * Keeps the data source configs by name, in memory; a started data source is a HikariCP pool.
 * Data sources are listed in name order.
 */
public class JdbcDataSourceManager implements DataSourceManager {

    private static final int VALID_TIMEOUT_SECONDS = 5;

    private final Map<String, JdbcDataSource> dataSources = new ConcurrentSkipListMap<>();

    @Override
    public DataSource getDataSource(String name) {
        return dataSources.get(Objects.requireNonNull(name, "name"));
    }

    /**
     * Saves the config under its name, replacing (and stopping) a data source of the same name.
     */
    @Override
    public void saveConfig(Database config) {
        checkConfig(config);
        JdbcDataSource previous = dataSources.put(config.getName(), new JdbcDataSource(config));
        if (previous != null) {
            previous.stop();
        }
    }

    @Override
    public boolean deleteConfig(String name) {
        JdbcDataSource removed = dataSources.remove(Objects.requireNonNull(name, "name"));
        if (removed == null) {
            return false;
        }
        removed.stop();
        return true;
    }

    /**
     * Opens one connection with the config and checks that it is valid.
     *
     * @throws SQLException if no valid connection can be made
     */
    @Override
    public void testConfig(Database config) throws SQLException {
        checkConfig(config);
        if (config.getDriverClassName() != null) {
            try {
                Class.forName(config.getDriverClassName(), true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                throw new SQLException("Driver class '" + config.getDriverClassName() + "' not found", e);
            }
        }
        try (Connection connection = DriverManager.getConnection(config.getUrl(), config.getUsername(),
                config.getPassword())) {
            if (!connection.isValid(VALID_TIMEOUT_SECONDS)) {
                throw new SQLException("Connection to '" + config.getUrl() + "' is not valid");
            }
        }
    }

    @Override
    public boolean containsDataSource(String name) {
        return dataSources.containsKey(Objects.requireNonNull(name, "name"));
    }

    /**
     * @throws DataSourceException if there is no such data source or its pool cannot start
     */
    @Override
    public void startDataSource(String name) {
        find(name).start();
    }

    /**
     * @throws DataSourceException if there is no such data source
     */
    @Override
    public void stopDataSource(String name) {
        find(name).stop();
    }

    @Override
    public List<DataSource> getDataSources() {
        return new ArrayList<>(dataSources.values());
    }

    @Override
    public Page<DataSource> getDataSources(Pageable pageable) {
        List<DataSource> all = getDataSources();
        return new Page<>(all.stream()
                .skip(pageable.getOffset())
                .limit(pageable.getPageSize())
                .collect(Collectors.toList()), all.size());
    }

    /**
     * @return the JDBC drivers registered as services on the class path
     */
    @Override
    public List<Driver> getDrivers() {
        List<Driver> drivers = new ArrayList<>();
        for (java.sql.Driver driver : ServiceLoader.load(java.sql.Driver.class)) {
            drivers.add(new Driver(driver.getClass().getName(), driver.getMajorVersion(),
                    driver.getMinorVersion(), driver.jdbcCompliant()));
        }
        return drivers;
    }

    /**
     * Stops every data source.
     */
    @Override
    public void close() {
        dataSources.values().forEach(JdbcDataSource::stop);
    }

    private JdbcDataSource find(String name) {
        JdbcDataSource dataSource = dataSources.get(Objects.requireNonNull(name, "name"));
        if (dataSource == null) {
            throw new DataSourceException("No data source named '" + name + "'");
        }
        return dataSource;
    }

    private static void checkConfig(Database config) {
        Objects.requireNonNull(config, "config");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(config.getName()), "config has no name");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(config.getUrl()), "config has no url");
    }
}
