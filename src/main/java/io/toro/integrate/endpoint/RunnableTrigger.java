package io.toro.integrate.endpoint;

/**
 * One run of a scheduled endpoint, firing its trigger.
 */
interface RunnableTrigger<R> extends Runnable {
}
