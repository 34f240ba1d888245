// Stand-in for the host server's repository holder: one named repository of a location.
package com.zenvatra.forest.core.semantic;

import org.eclipse.rdf4j.repository.Repository;

public class RepositoryHolder {
    private final String id;
    private final Repository repository;

    public RepositoryHolder(String id, Repository repository) {
        this.id = id;
        this.repository = repository;
    }

    public String getId() {
        return id;
    }

    public Repository getRepository() {
        return repository;
    }
}
