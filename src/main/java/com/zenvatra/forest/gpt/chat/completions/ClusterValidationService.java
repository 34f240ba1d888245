package com.zenvatra.forest.gpt.chat.completions;

import com.zenvatra.raft.GraphDBReplicationCluster;

/**
 * Changes that are replicated may be made on the cluster leader only.
 */
public interface ClusterValidationService {

    default void validateLeadership(GraphDBReplicationCluster replicationCluster) {
        if (!replicationCluster.isLeader()) {
            throw new IllegalStateException("This node is not the cluster leader. Make the change on the leader.");
        }
    }
}
