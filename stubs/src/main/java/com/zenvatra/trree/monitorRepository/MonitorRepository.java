// Stand-in for the host server's monitored repository: its connections are MonitorRepositoryConnections.
package com.zenvatra.trree.monitorRepository;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.base.RepositoryWrapper;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

public class MonitorRepository extends RepositoryWrapper {

    /** Wraps the repository; a memory store inside gets the abort-checking query evaluation. */
    public MonitorRepository(Repository delegate) {
        super(delegate);
        if (delegate instanceof SailRepository sailRepository && sailRepository.getSail() instanceof MemoryStore store
                && !(store.getEvaluationStrategyFactory() instanceof AbortableEvaluationStrategyFactory)) {
            store.setEvaluationStrategyFactory(new AbortableEvaluationStrategyFactory());
        }
    }

    @Override
    public MonitorRepositoryConnection getConnection() {
        RepositoryConnection connection = getDelegate().getConnection();
        return new MonitorRepositoryConnection(this, connection);
    }
}
