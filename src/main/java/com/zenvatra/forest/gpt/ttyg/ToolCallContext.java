package com.zenvatra.forest.gpt.ttyg;

import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * What a tool works with during one call or validation: the agent's repository connection.
 */
public class ToolCallContext {
    private final RepositoryConnection connection;
    private String repositoryFingerprint;

    public ToolCallContext(RepositoryConnection connection) {
        this.connection = connection;
    }

    public RepositoryConnection getConnection() {
        return connection;
    }

    public String getRepositoryFingerprint() {
        if (repositoryFingerprint == null) {
            repositoryFingerprint = RDFUtil.getRepositoryFingerprint(connection);
        }
        return repositoryFingerprint;
    }
}
