// Stand-in for the host server's query monitor record: one per monitored connection; abort() stops its queries.
package com.zenvatra.trree;

import org.eclipse.rdf4j.query.QueryInterruptedException;

import java.util.function.Supplier;

public class RepositoryMonitorTrackRecordImpl {
    private static final ThreadLocal<RepositoryMonitorTrackRecordImpl> EVALUATING = new ThreadLocal<>();

    private volatile boolean aborted;
    private volatile boolean closed;

    /** Stops the query running on the connection; later queries on it stop at once too. */
    public void abort() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    public boolean isClosed() {
        return closed;
    }

    void close() {
        closed = true;
    }

    /** Throws QueryInterruptedException when aborted. */
    public void checkAborted() {
        if (aborted) {
            throw new QueryInterruptedException("Query aborted");
        }
    }

    /** Turns an exception thrown while aborted into a QueryInterruptedException. */
    public RuntimeException translate(RuntimeException e) {
        if (aborted && !(e instanceof QueryInterruptedException)) {
            return new QueryInterruptedException("Query aborted", e);
        }
        return e;
    }

    /** Runs the evaluation with this record visible to {@link #evaluating()} on this thread. */
    public <T> T evaluate(Supplier<T> evaluation) {
        checkAborted();
        RepositoryMonitorTrackRecordImpl previous = EVALUATING.get();
        EVALUATING.set(this);
        try {
            return evaluation.get();
        } catch (RuntimeException e) {
            throw translate(e);
        } finally {
            EVALUATING.set(previous);
        }
    }

    /** The record whose query this thread is starting, or null. */
    public static RepositoryMonitorTrackRecordImpl evaluating() {
        return EVALUATING.get();
    }
}
