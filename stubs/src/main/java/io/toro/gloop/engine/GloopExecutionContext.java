// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.engine;

import io.toro.gloop.object.property.GloopModel;

import java.util.ArrayDeque;
import java.util.Deque;

/** The context of one execution: its variables, and the resources it closes when it is closed. */
public class GloopExecutionContext implements AutoCloseable {

    private final GloopModel variables = new GloopModel("context", true);
    private final Deque<AutoCloseable> closeables = new ArrayDeque<>();

    /** The variables in scope; properties set on the model are variables. */
    public GloopModel getCurrentVariableContext() {
        return variables;
    }

    public void addCloseable(AutoCloseable closeable) {
        closeables.push(closeable);
    }

    /** Closes what was added, the last first; every one is closed even when one fails. */
    @Override
    public void close() {
        RuntimeException failure = null;
        while (!closeables.isEmpty()) {
            try {
                closeables.pop().close();
            } catch (Exception e) {
                if (failure == null) {
                    failure = new IllegalStateException("Closing a resource of the execution failed", e);
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
