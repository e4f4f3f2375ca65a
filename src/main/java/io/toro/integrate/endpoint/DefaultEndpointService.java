/*
 * Manages endpoint lifecycles. Stored definitions live in the repository, and started endpoints
 * are tracked in memory as deferred triggers, each made by the first factory that supports the
 * endpoint. Starting resolves a trigger through the trigger service and hands it to that factory.
 * Stopping asks the deferred trigger to stop and removes it in the stop callback. A read-write
 * lock guards both in-memory maps, and each endpoint keeps one short status log that the latest
 * start, stop or failure message overwrites.
 */
package io.toro.integrate.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.toro.common.data.Pageable;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.endpoint.EndpointImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultEndpointService implements EndpointService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultEndpointService.class);

    private final EndpointRepository repository;
    private final TriggerService triggerService;
    /**
     * The list is copied, so later changes to the caller's list do not affect lookup. Order
     * matters because the first supporting factory wins.
     */
    private final List<DeferredTriggerFactory<?, ?>> triggerFactories;

    private final ReentrantReadWriteLock lock;
    /**
     * Turns false in close. Start and stop check it before taking the lock and throw
     * IllegalStateException once it is false.
     */
    private final AtomicBoolean stillRunning;

    /**
     * Keyed by endpoint name. Entries are created lazily by withLogWriter and are removed only by
     * deleteEndpoint.
     */
    private final Map<String, ByteArrayOutputStream> statusLogs;

    @VisibleForTesting
    final Map<String, DeferredTrigger> activeTriggers;

    DefaultEndpointService(EndpointRepository repository,
                           TriggerService triggerService,
                           List<DeferredTriggerFactory<?, ?>> triggerFactories) {
        this.repository = Preconditions.checkNotNull(repository, "null repository");
        this.triggerService = Preconditions.checkNotNull(triggerService, "null trigger service");
        this.triggerFactories = new ArrayList<>(Preconditions.checkNotNull(triggerFactories, "null trigger factories"));
        this.activeTriggers = new HashMap<>();
        this.statusLogs = new HashMap<>();
        this.lock = new ReentrantReadWriteLock();
        this.stillRunning = new AtomicBoolean(true);
    }

    @Override
    public void validateEndpoint(Endpoint endpoint) {

        Preconditions.checkArgument(endpoint != null, "null endpoint");

        // Throws UnsupportedOperationException first if no registered factory supports the
        // endpoint.
        DeferredTriggerFactory factory = findTriggerFactory(endpoint);

        @SuppressWarnings("unchecked")
        Trigger trigger = triggerService.resolve(endpoint);

        if (trigger == null) {
            throw new AssertionError(TriggerService.class + "#resolve must never return null");
        }

        // A trial deferred trigger is built around a trigger that returns null and is stopped at
        // once, so any error the factory raises while creating it becomes the validation failure.
        @SuppressWarnings("unchecked")
        DeferredTrigger deferredTrigger = factory.create(endpoint, context -> null);
        deferredTrigger.stop();
    }

    @Override
    public void saveEndpoint(Endpoint endpoint) {

        Preconditions.checkArgument(endpoint != null, "null endpoint");

        lock.writeLock().lock();
        try {

            // The stored definition of an active endpoint cannot be replaced until the endpoint is
            // stopped.
            if (activeTriggers.containsKey(endpoint.name())) {
                throw new IllegalStateException("Can't modify active endpoint '" + endpoint.name() + "'");
            }

            repository.save(endpoint);

        } finally {
            lock.writeLock().unlock();

        }

    }

    @Override
    public boolean deleteEndpoint(String name) {

        // A null or empty name returns false without locking or touching the repository.
        if (Strings.isNullOrEmpty(name)) {
            return false;
        }

        lock.writeLock().lock();
        try {

            if (activeTriggers.containsKey(name)) {
                throw new IllegalStateException("Can't delete active endpoint '" + name + "'");
            }

            // The status log is dropped even when the repository reports that nothing was deleted.
            statusLogs.remove(name);

            return repository.deleteByName(name);

        } finally {
            lock.writeLock().unlock();
        }

    }

    @Override
    public void startEndpoint(String name) {

        Preconditions.checkState(stillRunning.get(), "This endpoint service is already closed");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "null name");

        lock.writeLock().lock();
        try {

            // Starting an endpoint that is already active does nothing and leaves its status log
            // as it was.
            if (activeTriggers.containsKey(name)) {
                return;
            }

            Endpoint endpoint = getRequiredEndpoint(name);

            DeferredTriggerFactory factory = findTriggerFactory(endpoint);

            @SuppressWarnings("unchecked")
            Trigger trigger = triggerService.resolve(endpoint);
            if (trigger == null) {
                throw new AssertionError(TriggerService.class + "#resolve must never return null");
            }

            @SuppressWarnings("unchecked")
            DeferredTrigger submitted = factory.create(endpoint, trigger);
            activeTriggers.put(endpoint.name(), submitted);

            // log status
            withLogWriter(name, logWriter -> logWriter.println("Endpoint '" + name + "' was started"));

        } catch (Throwable thrown) {

            // Any failure, including an unknown name or an unsupported type, replaces the status
            // log with the stack trace before being rethrown. The rethrow compiles without a
            // throws clause because the try block throws only unchecked types.
            withLogWriter(name, thrown::printStackTrace);

            throw thrown;

        } finally {
            lock.writeLock().unlock();

        }
    }

    @Override
    public void stopEndpoint(String name) {

        Preconditions.checkState(stillRunning.get(), "This endpoint service is already closed");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "null name");

        lock.writeLock().lock();
        try {

            // An unknown name throws EndpointNotFoundException, while a known but inactive
            // endpoint returns quietly.
            Endpoint endpoint = getRequiredEndpoint(name);

            DeferredTrigger trigger = activeTriggers.get(endpoint.name());
            if (trigger == null) {
                return;
            }

            // Removal waits for the trigger's callback. The two-argument remove deletes the entry
            // only while it still maps to this same trigger.
            trigger.stop(() -> {

                activeTriggers.remove(endpoint.name(), trigger);

                withLogWriter(name, logWriter -> logWriter.println("Endpoint '" + name + "' was stopped"));

            });

        } catch (Throwable thrown) {
            withLogWriter(name, thrown::printStackTrace);
            throw thrown;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Collection<Endpoint> getEndpoints(Pageable pageable) {
        lock.readLock().lock();
        try {

            // Each stored endpoint gets its live status before paging. For example, offset 20 with
            // page size 10 yields the 21st to 30th endpoints in repository order.
            return repository.findAll().stream()
                    .map(this::liveEndpoint)
                    .skip(pageable.getOffset())
                    .limit(pageable.getPageSize())
                    .collect(Collectors.toList());

        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Optional<Endpoint> getEndpoint(String name) {

        // A null or empty name gives an empty Optional without taking the lock.
        if (Strings.isNullOrEmpty(name)) {
            return Optional.empty();
        }

        lock.readLock().lock();
        try {

            return repository.findByName(name).map(this::liveEndpoint);

        } finally {
            lock.readLock().unlock();
        }

    }

    @Override
    public int countStartedEndpoints() {
        lock.readLock().lock();
        try {
            return activeTriggers.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void writeLogs(String name, OutputStream sink) throws IOException {

        lock.readLock().lock();
        try {
            // A name with no status log gets a fixed message instead of empty output. The sink is
            // not closed here.
            ByteArrayOutputStream baos = statusLogs.get(name);
            if (baos == null) {
                sink.write(("No logs found associated to endpoint '" + name + "'.").getBytes());
            } else {
                baos.writeTo(sink);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    @Override
    public void close() {

        lock.writeLock().lock();
        try {

            // Only the first call shuts anything down, and later calls return at once.
            if (!stillRunning.compareAndSet(true, false)) {
                return;
            }

            for (Map.Entry<String, DeferredTrigger> entry : activeTriggers.entrySet()) {

                // If stopping one trigger fails, the failure is logged and the loop continues, so
                // the other triggers still get a stop request.
                try {
                    entry.getValue().stop(() -> logger.info("Successfully stopped trigger '{}'", entry.getKey()));
                } catch (Exception yikes) {
                    logger.warn("Unable to gracefully stop trigger '{}' due to exception", entry.getKey(), yikes);
                }

            }

            // The map is cleared however each stop went, so countStartedEndpoints reports zero
            // afterwards.
            activeTriggers.clear();

        } finally {
            lock.writeLock().unlock();
        }

    }

    // replaces the stored status log of the endpoint with what the consumer writes
    @VisibleForTesting
    void withLogWriter(String name, Consumer<PrintWriter> consumer) {
        ByteArrayOutputStream sink = statusLogs.computeIfAbsent(name, key -> new ByteArrayOutputStream());
        sink.reset();
        // Closing the PrintWriter flushes its buffered text into the byte stream; without the
        // close, the log could stay empty.
        try (PrintWriter writer = new PrintWriter(sink)) {
            consumer.accept(writer);
        }
    }

    private Endpoint getRequiredEndpoint(String name) {
        return repository.findByName(name)
                .orElseThrow(() -> {
                    return new EndpointNotFoundException("No such endpoint named '" + name + "' was found");
                });
    }

    /**
     * For example, a stored endpoint marked STOPPED whose name is in activeTriggers comes back as
     * a rebuilt copy marked STARTED. When the status already matches, the same instance is
     * returned.
     */
    private Endpoint liveEndpoint(Endpoint endpoint) {

        Endpoint.Status expectedStatus = activeTriggers.containsKey(endpoint.name())
                ? Endpoint.Status.STARTED
                : Endpoint.Status.STOPPED;

        if (endpoint.status() != expectedStatus) {
            return EndpointImpl.builder(endpoint)
                    .status(expectedStatus)
                    .build(endpoint.type());
        } else {
            return endpoint;
        }

    }

    private DeferredTriggerFactory findTriggerFactory(Endpoint endpoint) {

        // Factories are tried in list order. If none supports the endpoint, an exception is thrown
        // that lists the registered factories.
        for (DeferredTriggerFactory factory : triggerFactories) {
            if (factory.supports(endpoint)) {
                return factory;
            }
        }

        throw new UnsupportedOperationException("Could not find a factory that supports '"
                + endpoint.name()
                + "'. Registered: "
                + triggerFactories);
    }

}
