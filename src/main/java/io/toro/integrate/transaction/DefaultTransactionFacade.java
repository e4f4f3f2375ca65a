/*
 * Wraps a Spring PlatformTransactionManager so that one transaction can be started once and then
 * committed or rolled back. start sets the active flag before asking the manager for a transaction
 * and keeps the returned status. commit and rollback check only that flag and hand the stored
 * status back to the manager. The flag is never cleared, so after the first start isStarted stays
 * true and start cannot be called again.
 */
package io.toro.integrate.transaction;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

final class DefaultTransactionFacade implements TransactionFacade {

    private final PlatformTransactionManager transactionManager;
    private final TransactionDefinition transactionDefinition;
    private final AtomicReference<TransactionStatus> transactionStatus;
    private final AtomicBoolean transactionActive;

    DefaultTransactionFacade(PlatformTransactionManager transactionManager) {
        // Spring's DefaultTransactionDefinition uses required propagation and the store's default
        // isolation.
        this(transactionManager, new DefaultTransactionDefinition());
    }

    DefaultTransactionFacade(PlatformTransactionManager transactionManager,
        TransactionDefinition transactionDefinition) {

        this.transactionManager = Preconditions.checkNotNull(transactionManager,
            "platformTransactionManager must be set");

        this.transactionDefinition = Preconditions.checkNotNull(transactionDefinition,
            "transactionDefinition must be set");

        this.transactionStatus = new AtomicReference<>();
        this.transactionActive = new AtomicBoolean(false);
    }

    @Override
    public void start() {
        // getAndSet checks and marks the flag in one atomic step, so of two concurrent start calls
        // only one gets through.
        Preconditions.checkState(!transactionActive.getAndSet(true),
            "Transaction is already started");

        transactionStatus.set(transactionManager.getTransaction(transactionDefinition));
    }

    @Override
    public boolean isStarted() {
        return transactionActive.get();
    }

    @Override
    public void commit() {
        Preconditions.checkState(isStarted(), "Transaction is not started");
        // The flag is left set here, so isStarted still reports true after a commit.
        transactionManager.commit(transactionStatus.get());
    }

    @Override
    public void rollback() {
        Preconditions.checkState(isStarted(), "Transaction is not started");
        transactionManager.rollback(transactionStatus.get());
    }

}
