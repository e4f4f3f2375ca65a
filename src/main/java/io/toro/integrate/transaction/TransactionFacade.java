package io.toro.integrate.transaction;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;

/**
 * One transaction of a Spring transaction manager, started, then committed or rolled back.
 */
public interface TransactionFacade {

    /**
     * Creates a facade for a transaction with the default definition.
     *
     * @param transactionManager not null
     */
    static TransactionFacade create(PlatformTransactionManager transactionManager) {
        return new DefaultTransactionFacade(transactionManager);
    }

    /**
     * Creates a facade for a transaction of the given definition.
     *
     * @param transactionManager    not null
     * @param transactionDefinition not null
     */
    static TransactionFacade create(PlatformTransactionManager transactionManager,
        TransactionDefinition transactionDefinition) {
        return new DefaultTransactionFacade(transactionManager, transactionDefinition);
    }

    /**
     * Starts the transaction.
     *
     * @throws IllegalStateException if already started
     */
    void start();

    boolean isStarted();

    /**
     * @throws IllegalStateException if not started
     */
    void commit();

    /**
     * @throws IllegalStateException if not started
     */
    void rollback();
}
