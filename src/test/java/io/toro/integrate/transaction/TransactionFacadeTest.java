/*
 * Tests TransactionFacade over Spring's DataSourceTransactionManager and an in-memory H2 table.
 * JdbcTemplate uses the same DataSource, so it joins the transaction the manager binds to the
 * current thread. An insert made between start and commit or rollback is therefore kept or
 * discarded with that transaction.
 */
package io.toro.integrate.transaction;

import static org.junit.jupiter.api.Assertions.*;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

class TransactionFacadeTest {

    private JdbcTemplate jdbc;
    private DataSourceTransactionManager manager;

    @BeforeEach
    void setUp() {
        // The named database outlives each test because of DB_CLOSE_DELAY=-1, so the table is
        // created only if needed and emptied before every test.
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1");
        jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("CREATE TABLE IF NOT EXISTS item (id INT)");
        jdbc.execute("DELETE FROM item");
        manager = new DataSourceTransactionManager(dataSource);
    }

    /**
     * Returns the row count after the transaction ends; the table starts empty, so the count is 1
     * after commit and 0 after rollback.
     */
    private int insertAndEnd(boolean commit) {
        TransactionFacade transaction = TransactionFacade.create(manager);
        assertFalse(transaction.isStarted());
        transaction.start();
        assertTrue(transaction.isStarted());
        jdbc.update("INSERT INTO item VALUES (?)", 1);
        if (commit) {
            transaction.commit();
        } else {
            transaction.rollback();
        }
        return jdbc.queryForObject("SELECT COUNT(*) FROM item", Integer.class);
    }

    @Test
    void commits() {
        assertEquals(1, insertAndEnd(true));
    }

    @Test
    void rollsBack() {
        assertEquals(0, insertAndEnd(false));
    }

    @Test
    void startsOnceAndEndsOnlyWhenStarted() {
        TransactionFacade transaction = TransactionFacade.create(manager);
        // Committing or rolling back a transaction that was never started throws
        // IllegalStateException, and so does a second start.
        assertThrows(IllegalStateException.class, transaction::commit);
        assertThrows(IllegalStateException.class, transaction::rollback);
        transaction.start();
        assertThrows(IllegalStateException.class, transaction::start);
        // The rollback ends the started transaction, so the connection does not stay bound to the
        // test thread.
        transaction.rollback();
    }
}
