/*
 * Wraps one Database config as a DataSource: start builds a HikariCP pool from the config and stop
 * closes it, and while the pool is null every connection and pool call fails with
 * DataSourceException. The metadata methods all go through read, which borrows a pooled
 * connection, runs one DatabaseMetaData query and maps each row into a Database model object,
 * turning SQLException into DataSourceException. Null schema and name filters are filled in by
 * schema and pattern before the query runs.
 */
package io.toro.integrate.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import io.toro.integrate.core.database.Database;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A data source of a {@link Database} config: a HikariCP pool while started, and its metadata read
 * through {@link DatabaseMetaData}.
 */
final class JdbcDataSource implements DataSource {

    /**
     * The JDBC pattern wildcard that matches any name.
     */
    private static final String ANY = "%";

    private final Database config;
    /**
     * Null while stopped; volatile so getStatus and pool, which read it without the lock, see what
     * start and stop set.
     */
    private volatile HikariDataSource pool;

    JdbcDataSource(Database config) {
        this.config = config;
    }

    synchronized void start() {
        // Calling start on a started source keeps the running pool.
        if (pool != null) {
            return;
        }
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName(config.getName());
        hikariConfig.setJdbcUrl(config.getUrl());
        hikariConfig.setUsername(config.getUsername());
        hikariConfig.setPassword(config.getPassword());
        // Driver class and pool size are set only when the config has them; otherwise HikariCP's
        // own settings apply.
        if (config.getDriverClassName() != null) {
            hikariConfig.setDriverClassName(config.getDriverClassName());
        }
        if (config.getMaximumPoolSize() != null) {
            hikariConfig.setMaximumPoolSize(config.getMaximumPoolSize());
        }
        try {
            // A config HikariCP rejects fails here, and the field stays null.
            pool = new HikariDataSource(hikariConfig);
        } catch (RuntimeException e) {
            throw new DataSourceException("Unable to start data source '" + config.getName() + "': " + e.getMessage());
        }
    }

    synchronized void stop() {
        if (pool != null) {
            pool.close();
            // Cleared so a later start builds a new pool.
            pool = null;
        }
    }

    private HikariDataSource pool() {
        // Read once into a local so the null check and the returned pool are the same instance
        // even if stop runs meanwhile.
        HikariDataSource current = pool;
        if (current == null) {
            throw new DataSourceException("Data source '" + config.getName() + "' is not started");
        }
        return current;
    }

    @Override
    public Database getConfig() {
        return config;
    }

    @Override
    public Database.Status getStatus() {
        return pool == null ? Database.Status.STOPPED : Database.Status.STARTED;
    }

    @Override
    public List<Database.Schema> getSchemas() {
        return read(connection -> connection.getMetaData().getSchemas(), row -> Database.Schema.builder()
                .catalog(row.getString("TABLE_CATALOG"))
                .name(row.getString("TABLE_SCHEM"))
                .build());
    }

    @Override
    public List<Database.Table> getTables(Database.Table.Filter filter) {
        Objects.requireNonNull(filter, "filter");
        // A null type list means tables of every type.
        String[] types = filter.getTypes() == null ? null : filter.getTypes().toArray(new String[0]);
        return read(connection -> connection.getMetaData().getTables(filter.getCatalog(),
                schema(connection, filter.getSchema()), pattern(filter.getNamePattern()), types),
                row -> Database.Table.builder()
                        .catalog(row.getString("TABLE_CAT"))
                        .schema(row.getString("TABLE_SCHEM"))
                        .name(row.getString("TABLE_NAME"))
                        .type(row.getString("TABLE_TYPE"))
                        .remarks(row.getString("REMARKS"))
                        .build());
    }

    @Override
    public List<Database.Table.Column> getTableColumns(String tableName, Database.Table.Column.Filter filter) {
        Objects.requireNonNull(tableName, "tableName");
        Objects.requireNonNull(filter, "filter");
        // tableName goes in as a JDBC pattern, so '_' and '%' in it act as wildcards. Nullable is
        // true only for columnNullable; columnNullableUnknown counts as false.
        return read(connection -> connection.getMetaData().getColumns(filter.getCatalog(),
                schema(connection, filter.getSchema()), tableName, pattern(filter.getNamePattern())),
                row -> Database.Table.Column.builder()
                        .name(row.getString("COLUMN_NAME"))
                        .dataType(row.getInt("DATA_TYPE"))
                        .typeName(row.getString("TYPE_NAME"))
                        .size(row.getInt("COLUMN_SIZE"))
                        .nullable(row.getInt("NULLABLE") == DatabaseMetaData.columnNullable)
                        .position(row.getInt("ORDINAL_POSITION"))
                        .build());
    }

    @Override
    public List<Database.Function> getFunctions(Database.Function.Filter filter) {
        Objects.requireNonNull(filter, "filter");
        // Functions and procedures share Database.Function; function reads the FUNCTION_ prefixed
        // columns here and the PROCEDURE_ ones in getProcedures.
        return read(connection -> connection.getMetaData().getFunctions(filter.getCatalog(),
                schema(connection, filter.getSchema()), pattern(filter.getNamePattern())),
                row -> function(row, "FUNCTION"));
    }

    @Override
    public List<Database.Function.Column> getFunctionColumns(String functionName,
            Database.Function.Column.Filter filter) {
        Objects.requireNonNull(functionName, "functionName");
        Objects.requireNonNull(filter, "filter");
        // Nullable is true only for functionNullable, so functionNullableUnknown counts as false;
        // the name goes in as a pattern, as in getTableColumns.
        return read(connection -> connection.getMetaData().getFunctionColumns(filter.getCatalog(),
                schema(connection, filter.getSchema()), functionName, pattern(filter.getNamePattern())),
                row -> functionColumn(row, DatabaseMetaData.functionNullable));
    }

    @Override
    public List<Database.Function> getProcedures(Database.Function.Filter filter) {
        Objects.requireNonNull(filter, "filter");
        return read(connection -> connection.getMetaData().getProcedures(filter.getCatalog(),
                schema(connection, filter.getSchema()), pattern(filter.getNamePattern())),
                row -> function(row, "PROCEDURE"));
    }

    @Override
    public List<Database.Function.Column> getProcedureColumns(String procName,
            Database.Function.Column.Filter filter) {
        Objects.requireNonNull(procName, "procName");
        Objects.requireNonNull(filter, "filter");
        // As getFunctionColumns, but nullability is checked against the procedure constant.
        return read(connection -> connection.getMetaData().getProcedureColumns(filter.getCatalog(),
                schema(connection, filter.getSchema()), procName, pattern(filter.getNamePattern())),
                row -> functionColumn(row, DatabaseMetaData.procedureNullable));
    }

    @Override
    public List<String> getKeywords(Database.KeywordType type) {
        Objects.requireNonNull(type, "type");
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String keywords;
            switch (type) {
                case SQL:
                    keywords = metaData.getSQLKeywords();
                    break;
                case NUMERIC_FUNCTIONS:
                    keywords = metaData.getNumericFunctions();
                    break;
                case STRING_FUNCTIONS:
                    keywords = metaData.getStringFunctions();
                    break;
                case SYSTEM_FUNCTIONS:
                    keywords = metaData.getSystemFunctions();
                    break;
                // Every other keyword type, the time and date functions among them, lands here.
                default:
                    keywords = metaData.getTimeDateFunctions();
            }
            // The driver returns one comma-separated string; "ABS, ACOS, " becomes [ABS, ACOS],
            // with spaces trimmed and empty pieces dropped.
            return Arrays.stream(keywords.split(","))
                    .map(String::trim)
                    .filter(keyword -> !keyword.isEmpty())
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        return pool().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Bypasses the pool: opens a new, unpooled connection to the pool's URL with the given
        // credentials, yet still requires the source to be started.
        return DriverManager.getConnection(pool().getJdbcUrl(), username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return pool().getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        pool().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        pool().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return pool().getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return pool().getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // A request for this class or an interface it implements gets this object; any other type
        // is looked up on the pool, which reaches HikariDataSource itself.
        return iface.isInstance(this) ? iface.cast(this) : pool().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || pool().isWrapperFor(iface);
    }

    /** A row of getFunctions or getProcedures, whose columns start with the given kind. */
    private static Database.Function function(ResultSet row, String kind) throws SQLException {
        // Example: for kind "PROCEDURE" the catalog comes from PROCEDURE_CAT and the name from
        // PROCEDURE_NAME.
        return Database.Function.builder()
                .catalog(row.getString(kind + "_CAT"))
                .schema(row.getString(kind + "_SCHEM"))
                .name(row.getString(kind + "_NAME"))
                .specificName(row.getString("SPECIFIC_NAME"))
                .remarks(row.getString("REMARKS"))
                .build();
    }

    private static Database.Function.Column functionColumn(ResultSet row, int nullable) throws SQLException {
        return Database.Function.Column.builder()
                .name(row.getString("COLUMN_NAME"))
                .columnType(row.getInt("COLUMN_TYPE"))
                .dataType(row.getInt("DATA_TYPE"))
                .typeName(row.getString("TYPE_NAME"))
                .nullable(row.getInt("NULLABLE") == nullable)
                .position(row.getInt("ORDINAL_POSITION"))
                .build();
    }

    /** A null schema means the connection's own. */
    private static String schema(Connection connection, String schema) throws SQLException {
        // If the driver reports no current schema, the null reaches the metadata call, which JDBC
        // treats as not narrowing by schema.
        return schema == null ? connection.getSchema() : schema;
    }

    private static String pattern(String pattern) {
        return pattern == null ? ANY : pattern;
    }

    private <R> List<R> read(Query query, Row<R> mapper) {
        // Resources close in reverse order, the result set before the connection, which then
        // returns to the pool; a stopped source fails with DataSourceException from pool before
        // any query runs.
        try (Connection connection = getConnection(); ResultSet rows = query.run(connection)) {
            // An empty result set gives an empty list.
            List<R> result = new ArrayList<>();
            while (rows.next()) {
                result.add(mapper.map(rows));
            }
            return result;
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    private DataSourceException failure(SQLException e) {
        return new DataSourceException("Data source '" + config.getName() + "' failed: " + e.getMessage());
    }

    /**
     * Own functional interfaces, since the java.util.function ones can't throw SQLException.
     */
    private interface Query {
        ResultSet run(Connection connection) throws SQLException;
    }

    private interface Row<R> {
        R map(ResultSet row) throws SQLException;
    }
}
