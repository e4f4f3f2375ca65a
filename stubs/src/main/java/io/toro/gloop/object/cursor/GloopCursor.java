// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.object.cursor;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads records one at a time from a source too large to hold: each record is a model with the
 * properties nodeName and cursorRecord. The source is closed at its end, on close, or when the
 * execution context given is closed.
 */
public abstract class GloopCursor implements Iterator<GloopModel>, Iterable<GloopModel>, Closeable {

    private final String recordName;
    private GloopModel next;
    private boolean closed;

    protected GloopCursor(String recordName, GloopExecutionContext context) {
        this.recordName = recordName;
        if (context != null) {
            context.addCloseable(this);
        }
    }

    /** Reads on to the next matching node and returns it as a record, or null at the end. */
    protected abstract GloopModel readRecord() throws IOException;

    /** Closes the source. */
    protected abstract void closeSource() throws IOException;

    protected GloopModel record(String nodeName, Object node) {
        GloopModel record = new GloopModel(recordName);
        record.setProperty("nodeName", nodeName);
        record.setProperty("cursorRecord", node);
        return record;
    }

    @Override
    public boolean hasNext() {
        if (next == null && !closed) {
            try {
                next = readRecord();
                if (next == null) {
                    close();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return next != null;
    }

    @Override
    public GloopModel next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        GloopModel record = next;
        next = null;
        return record;
    }

    @Override
    public Iterator<GloopModel> iterator() {
        return this;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            closeSource();
        }
    }
}
