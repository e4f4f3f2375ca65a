/*
 * Tests JdbcDataSourceManager against in-memory H2. It covers saving, testing, starting and
 * stopping configurations, reading schema metadata through a started DataSource, connecting with
 * other credentials, and paging and deleting configs. Each test gets a new manager holding one h2
 * config, and close is called after each test. DB_CLOSE_DELAY=-1 keeps the named H2 database alive
 * while no connection is open, so objects persist between tests in the JVM, which is why the
 * statements use IF NOT EXISTS.
 */
package io.toro.integrate.database;

import static org.junit.jupiter.api.Assertions.*;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.database.Database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JdbcDataSourceManagerTest {

    private final JdbcDataSourceManager manager = new JdbcDataSourceManager();

    /**
     * Every config uses user sa with an empty password; only the name and the URL vary.
     */
    private static Database config(String name, String url) {
        Database config = new Database();
        config.setName(name);
        config.setUrl(url);
        config.setUsername("sa");
        config.setPassword("");
        return config;
    }

    @BeforeEach
    void setUp() {
        manager.saveConfig(config("h2", "jdbc:h2:mem:db;DB_CLOSE_DELAY=-1"));
    }

    @AfterEach
    void tearDown() {
        manager.close();
    }

    private static <T> List<String> names(List<T> items, java.util.function.Function<T, String> name) {
        return items.stream().map(name).collect(Collectors.toList());
    }

    @Test
    void testsConfigs() throws SQLException {
        // testConfig returns normally for a working config and throws SQLException when no driver
        // accepts the URL.
        manager.testConfig(manager.getDataSource("h2").getConfig());
        assertThrows(SQLException.class, () -> manager.testConfig(config("bad", "jdbc:none:x")));
    }

    @Test
    void startsAndReadsMetadata() throws SQLException {
        DataSource dataSource = manager.getDataSource("h2");
        // Saving a config does not start it. The DataSource obtained beforehand is the object
        // whose status changes on start.
        assertEquals(Database.Status.STOPPED, dataSource.getStatus());
        manager.startDataSource("h2");
        assertEquals(Database.Status.STARTED, dataSource.getStatus());
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Creates a schema, a table and a Java function alias so they can be read back through
            // metadata.
            statement.execute("CREATE SCHEMA IF NOT EXISTS SHOP");
            statement.execute("CREATE TABLE IF NOT EXISTS SHOP.ITEM (ID INT NOT NULL, NAME VARCHAR(20))");
            statement.execute("CREATE ALIAS IF NOT EXISTS SHOP.ROOT FOR 'java.lang.Math.sqrt'");
        }
        assertTrue(names(dataSource.getSchemas(), Database.Schema::getName).contains("SHOP"));
        // With no filter, getTables returns an empty list even though SHOP.ITEM exists; the schema
        // filter below is what finds it.
        assertEquals(List.of(), dataSource.getTables());
        List<Database.Table> tables = dataSource.getTables(Database.Table.Filter.builder().schema("SHOP").build());
        assertEquals(List.of("ITEM"), names(tables, Database.Table::getName));

        List<Database.Table.Column> columns = dataSource.getTableColumns("ITEM",
                Database.Table.Column.Filter.builder().schema("SHOP").build());
        // Columns come back in table order with nullability and size: ID is NOT NULL, and NAME is
        // a nullable VARCHAR of 20.
        assertEquals(List.of("ID", "NAME"), names(columns, Database.Table.Column::getName));
        assertFalse(columns.get(0).isNullable());
        assertTrue(columns.get(1).isNullable());
        assertEquals(20, columns.get(1).getSize());
        // namePattern uses the % wildcard of JDBC metadata patterns, so N% keeps only NAME.
        assertEquals(List.of("NAME"), names(dataSource.getTableColumns("ITEM", Database.Table.Column.Filter.builder()
                .schema("SHOP").namePattern("N%").build()), Database.Table.Column::getName));

        Database.Function.Filter inShop = Database.Function.Filter.builder().schema("SHOP").build();
        Database.Function.Column.Filter columnsInShop = Database.Function.Column.Filter.builder().schema("SHOP").build();
        assertEquals(List.of("ROOT"), names(dataSource.getProcedures(inShop), Database.Function::getName));
        // H2 lists its Java function aliases as procedures: the parameter and the result
        assertEquals(2, dataSource.getProcedureColumns("ROOT", columnsInShop).size());

        // SQRT is listed among the numeric function keywords the driver reports.
        assertTrue(dataSource.getKeywords(Database.KeywordType.NUMERIC_FUNCTIONS).contains("SQRT"));

        // After a stop, the same DataSource reports STOPPED, and both connections and metadata
        // calls throw DataSourceException.
        manager.stopDataSource("h2");
        assertEquals(Database.Status.STOPPED, dataSource.getStatus());
        assertThrows(DataSourceException.class, dataSource::getConnection);
        assertThrows(DataSourceException.class, dataSource::getTables);
    }

    @Test
    void connectsWithGivenCredentialsOnlyWhileStarted() throws SQLException {
        DataSource dataSource = manager.getDataSource("h2");
        // Explicit credentials are refused too while the source is stopped.
        assertThrows(DataSourceException.class, () -> dataSource.getConnection("sa", ""));
        manager.startDataSource("h2");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // H2 upper-cases unquoted names, so the user is ANN, the login as ann succeeds, and
            // the metadata reports ANN.
            statement.execute("CREATE USER IF NOT EXISTS ANN PASSWORD 'pw' ADMIN");
        }
        try (Connection connection = dataSource.getConnection("ann", "pw")) {
            assertEquals("ANN", connection.getMetaData().getUserName());
        }
    }

    @Test
    void startFailsForUnknownNameOrBadUrl() {
        // An unknown name and a URL no driver accepts both throw DataSourceException, and a failed
        // start leaves the status at STOPPED.
        assertThrows(DataSourceException.class, () -> manager.startDataSource("none"));
        manager.saveConfig(config("bad", "jdbc:none:x"));
        assertThrows(DataSourceException.class, () -> manager.startDataSource("bad"));
        assertEquals(Database.Status.STOPPED, manager.getDataSource("bad").getStatus());
    }

    @Test
    void deletesAndPagesConfigs() {
        manager.saveConfig(config("a", "jdbc:h2:mem:a"));
        manager.saveConfig(config("b", "jdbc:h2:mem:b"));
        // Pages count from zero. Of the 3 configs, page 1 with size 2 starts at the third item and
        // holds only h2, so a and b come before h2 in the listing; page 2 starts at the fifth item
        // and is empty.
        Page<DataSource> page = manager.getDataSources(Pageable.of(1, 2));
        assertEquals(3, page.getTotalElements());
        assertEquals(List.of("h2"), names(page.getContent(), source -> source.getConfig().getName()));
        assertTrue(manager.getDataSources(Pageable.of(2, 2)).getContent().isEmpty());

        // deleteConfig returns true only when a config was removed. After that the name is unknown
        // and getDataSource returns null.
        assertTrue(manager.deleteConfig("a"));
        assertFalse(manager.deleteConfig("a"));
        assertFalse(manager.containsDataSource("a"));
        assertNull(manager.getDataSource("a"));
        assertEquals(2, manager.getDataSources().size());
    }

    @Test
    void listsDrivers() {
        // The H2 driver on the test classpath appears in the driver list.
        assertTrue(manager.getDrivers().stream().anyMatch(driver -> driver.getClassName().equals("org.h2.Driver")));
    }
}
