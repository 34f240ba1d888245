// Stand-in for the host server's location: its repositories and, when clustered, its replication cluster.
package com.zenvatra.forest.core.semantic;

import com.zenvatra.raft.GraphDBReplicationCluster;

import java.util.Collection;
import java.util.Map;

public class Location {
    private final Map<String, RepositoryHolder> repositories;
    private volatile GraphDBReplicationCluster replicationCluster;

    public Location(Map<String, RepositoryHolder> repositories) {
        this.repositories = Map.copyOf(repositories);
    }

    public RepositoryHolder getRepository(String id) {
        RepositoryHolder holder = id == null ? null : repositories.get(id);
        if (holder == null) {
            throw new IllegalArgumentException("No such repository: " + id);
        }
        return holder;
    }

    public Collection<RepositoryHolder> getRepositories() {
        return repositories.values();
    }

    public GraphDBReplicationCluster getReplicationCluster() {
        return replicationCluster;
    }

    public void setReplicationCluster(GraphDBReplicationCluster replicationCluster) {
        this.replicationCluster = replicationCluster;
    }
}
