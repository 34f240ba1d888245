// Stand-in for the host server's replication cluster: in-process, hands each update to the follower processors.
package com.zenvatra.raft;

import com.zenvatra.forest.core.semantic.SemanticLocationManagement;
import com.zenvatra.raft.update.SystemUpdate;
import com.zenvatra.raft.update.SystemUpdateProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphDBReplicationCluster {
    private static final Logger logger = LoggerFactory.getLogger(GraphDBReplicationCluster.class);

    private final boolean leader;
    private final List<SemanticLocationManagement> followers;

    public GraphDBReplicationCluster(boolean leader, List<SemanticLocationManagement> followers) {
        this.leader = leader;
        this.followers = new CopyOnWriteArrayList<>(followers);
    }

    public boolean isLeader() {
        return leader;
    }

    public void addFollower(SemanticLocationManagement follower) {
        followers.add(follower);
    }

    /** Hands the update's bytes to each follower's LLM processor; returns how many applied it. */
    public long replicateSystemUpdate(SystemUpdate update, String category) {
        byte[] bytes = update.getBytes();
        SystemUpdateProcessor.Type type = update.getType();
        long applied = 0;
        for (SemanticLocationManagement follower : followers) {
            SystemUpdateProcessor processor = follower.getLLMProcessor();
            if (processor == null) {
                logger.warn("{} update {} not applied: a follower has no LLM processor", category, type);
                continue;
            }
            try {
                processor.processUpdate(type, bytes.clone());
                applied++;
            } catch (RuntimeException e) {
                logger.error("{} update {} failed on a follower", category, type, e);
            }
        }
        logger.debug("{} update {} applied on {} of {} followers", category, type, applied, followers.size());
        return applied;
    }
}
