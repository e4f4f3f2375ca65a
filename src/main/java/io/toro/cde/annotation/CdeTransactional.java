package io.toro.cde.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the annotated method, or every method of the annotated class, in a transaction of the CDE
 * session factory, so the Hibernate repositories find a current session.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Transactional(transactionManager = CdeTransactional.TRANSACTION_MANAGER)
public @interface CdeTransactional {

    /**
     * Name of the transaction manager bean CDE transactions run in.
     */
    String TRANSACTION_MANAGER = "cdeTransactionManager";
}
