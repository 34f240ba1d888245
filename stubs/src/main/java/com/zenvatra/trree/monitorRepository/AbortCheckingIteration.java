// Stand-in for the host server's query monitoring: an iteration that stops once its track record is aborted.
package com.zenvatra.trree.monitorRepository;

import com.zenvatra.trree.RepositoryMonitorTrackRecordImpl;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;

public class AbortCheckingIteration<E> implements CloseableIteration<E> {
    private final CloseableIteration<? extends E> delegate;
    private final RepositoryMonitorTrackRecordImpl record;

    public AbortCheckingIteration(CloseableIteration<? extends E> delegate, RepositoryMonitorTrackRecordImpl record) {
        this.delegate = delegate;
        this.record = record;
    }

    @Override
    public boolean hasNext() {
        check();
        try {
            return delegate.hasNext();
        } catch (RuntimeException e) {
            throw record.translate(e);
        }
    }

    @Override
    public E next() {
        check();
        try {
            return delegate.next();
        } catch (RuntimeException e) {
            throw record.translate(e);
        }
    }

    @Override
    public void remove() {
        delegate.remove();
    }

    @Override
    public void close() {
        delegate.close();
    }

    private void check() {
        if (record.isAborted()) {
            try {
                delegate.close();
            } catch (RuntimeException ignored) {
                // the query stops anyway
            }
            record.checkAborted();
        }
    }
}
