/*
 * Stores chat conversations for signed-in users in a persisted map under one key, with an
 * in-memory cache in front for reads. Creation, update, rename and delete share one pattern: with
 * a replication cluster at the current location, leadership is checked, the change is applied
 * locally, a system update is sent, and the local change is undone if the cluster reports no
 * success; without a cluster only the local step runs. Reads and updates trim a conversation to
 * the newest SystemConfig.getMessageLimit() responses. Reading a conversation, alone or in a list,
 * only succeeds for its owner.
 */
package com.zenvatra.forest.gpt.chat.completions;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.gpt.ConversationDeleteSystemUpdate;
import com.zenvatra.forest.gpt.ConversationSystemUpdate;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationPersisted;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationResponsePersisted;
import com.zenvatra.forest.gpt.ttyg.exceptions.NonExistentResourceRequested;
import com.zenvatra.forest.persistence.ConversationsPersistedConfig;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.configs.SystemConfig;
import com.zenvatra.raft.GraphDBReplicationCluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationService implements ClusterValidationService {
    private static final Logger logger = LoggerFactory.getLogger(ConversationService.class);
    /**
     * Prefix of every ID made by createConversation; getConversationsWithoutMessages only reports
     * missing IDs that carry it.
     */
    public static final String THREAD_PREFIX = "thread_gdb_";
    private final String CONVERSATIONS_DB_KEY = "conversations";
    private ConversationsPersistedConfig persistedConfig;

    private SemanticDataManagement dataManagement;




    /**
     * Read cache over the persisted map: at most 1000 conversations, each dropped 60 minutes after
     * its last put, tuned for about four concurrently updating threads. Only
     * updateLocalConversation puts entries and only deleteLocalConversation removes them.
     */
    private final Cache<String, ConversationPersisted> conversationsPersistedCache = CacheBuilder.newBuilder()
            .concurrencyLevel(4)
            .maximumSize(1000)
            .expireAfterWrite(60, TimeUnit.MINUTES)
            .build();


    public ConversationService(
            ConversationsPersistedConfig conversationsPersistedConfig,
            SemanticDataManagement dataManagement) {
        this.persistedConfig = conversationsPersistedConfig;
        this.dataManagement = dataManagement;
    }

    public ConversationPersisted createConversation() {
        logger.debug("TTYG createConversation");
        ConversationPersisted conversationPersisted = new ConversationPersisted();
        // The owner is the user of the current HTTP request; getConversation later compares the
        // requester against this name.
        conversationPersisted.setUsername(GraphDBHTTPContext.getAuthenticatedUser().getUsername());
        conversationPersisted.setName("New chat");
        // The ID is the prefix followed by a random UUID in its standard 36-character text form.
        conversationPersisted.setId(THREAD_PREFIX + UUID.randomUUID());
        // The timestamp is in whole seconds since the epoch, not milliseconds.
        conversationPersisted.setTimestamp(System.currentTimeMillis() / 1000);

        // With no previous conversation, a failed replication rolls back by deleting the new
        // entry; trimming is off here.
        updateConversationWithReplication(conversationPersisted, null, false);
        logger.debug("TTYG createConversation => {}", conversationPersisted.getId());
        return conversationPersisted;
    }

    public void updateConversation(ConversationPersisted newConversation) {
        logger.debug("TTYG updateConversation: {}", newConversation.getId());
        // The stored copy proves the conversation exists and is kept for rollback.
        ConversationPersisted existingConversation = getConversationPersisted(newConversation.getId());
        if (existingConversation != null) {
            // Updates are trimmed to the message limit before being stored.
            updateConversationWithReplication(newConversation, existingConversation, true);
        } else {
            throw new IllegalArgumentException("No such conversation:" + newConversation.getId());
        }
        logger.debug("TTYG updateConversation: {} => OK", newConversation.getId());
    }

    private void updateConversationWithReplication(ConversationPersisted newConversation, ConversationPersisted existingConversation, boolean limitMessages) {
        GraphDBReplicationCluster replicationCluster = dataManagement.getCurrentLocationOrThrow().getReplicationCluster();

        if (replicationCluster != null) {
            // Validate leadership only if cluster exists
            validateLeadership(replicationCluster);

            // Step 1: Persist locally
            updateLocalConversation(newConversation, limitMessages);

            // Step 2: Attempt to replicate the update to the cluster
            boolean isSuccessfulReplication = replicationCluster.replicateSystemUpdate(new ConversationSystemUpdate(newConversation), "LLM") >= 1;

            // Rollback writes the old conversation back, or removes the entry if this was a
            // create; either way the cache is changed in the same call.
            if (!isSuccessfulReplication) {
                logger.error("Failed to replicate conversation update for ID: {}", newConversation.getId());
                // Rollback if replication fails
                if (existingConversation != null) {
                    updateLocalConversation(existingConversation, limitMessages);
                } else {
                    deleteLocalConversation(newConversation.getId());
                }
                throw new IllegalStateException("Failed to replicate conversation update for ID: " + newConversation.getId());
            }
        } else {
            // If no cluster exists, just persist the conversation locally
            updateLocalConversation(newConversation, limitMessages);
        }
    }

    protected void updateLocalConversation(ConversationPersisted conversationPersisted, boolean limitMessages) {
        // Trimming happens before both the store write and the cache put, so the two hold the same
        // trimmed object.
        if (limitMessages) {
            limitMessages(conversationPersisted);
        }
        persistedConfig.updateMapEntry(
                CONVERSATIONS_DB_KEY,
                ConversationPersisted.class,
                conversationPersisted.getId(),
                conversationPersisted
        );
        // The cache holds the very instance that was stored, so later cache hits return this
        // object.
        conversationsPersistedCache.put(conversationPersisted.getId(), conversationPersisted);
    }

    protected void deleteLocalConversation(String id) {
        persistedConfig.deleteMapEntry(
                CONVERSATIONS_DB_KEY,
                ConversationPersisted.class,
                id
        );
        conversationsPersistedCache.invalidate(id);
    }

    private void limitMessages(ConversationPersisted newConversation) {
        int size = newConversation.getConversationResponses().size();
        // Keeps only the newest responses: with 25 responses and a limit of 10, subList(15, 25)
        // keeps the last ten; with 5 responses the start is max(0, -5) = 0 and all stay. Copying
        // into a new ArrayList detaches the result from the original list's view.
        List<ConversationResponsePersisted> conversationResponses = new ArrayList<>(newConversation.getConversationResponses().subList(Math.max(0, size - SystemConfig.getMessageLimit()), size));
        newConversation.setConversationResponses(conversationResponses);
    }

    private ConversationPersisted getConversationPersisted(String threadId) {
        ConversationPersisted conversationPersisted = conversationsPersistedCache.getIfPresent(threadId);
        // On a cache miss the store is read and trimmed, but the result is not put into the cache,
        // so repeated misses read the store again.
        if (conversationPersisted == null) {
            conversationPersisted = persistedConfig
                    .getMap(CONVERSATIONS_DB_KEY, ConversationPersisted.class)
                    .get(threadId);
            if (conversationPersisted != null) {
                limitMessages(conversationPersisted);
            }
        }
        return conversationPersisted;
    }

    public ConversationPersisted deleteConversation(String id) {
        logger.debug("TTYG deleteConversation: {}", id);
        ConversationPersisted existingConversation = getConversationPersisted(id);

        if (existingConversation == null) {
            // Throw exception if conversation does not exist
            throw new IllegalArgumentException("No such conversation:" + id);
        }

        GraphDBReplicationCluster replicationCluster = dataManagement.getCurrentLocationOrThrow().getReplicationCluster();

        if (replicationCluster != null) {
            // Validate leadership only if a cluster exists
            validateLeadership(replicationCluster);

            // Step 1: Delete locally
            deleteLocalConversation(id);

            // Step 2: Attempt to replicate the delete operation to the cluster
            boolean isSuccessfulReplication = replicationCluster.replicateSystemUpdate(new ConversationDeleteSystemUpdate(id, existingConversation.getUsername()), "LLM") >= 1;

            // Rollback writes back the conversation read above, untrimmed, which also refills the
            // cache entry that the local delete invalidated.
            if (!isSuccessfulReplication) {
                logger.error("Failed to replicate conversation delete for ID: {}", id);
                // Rollback if replication fails
                updateLocalConversation(existingConversation, false);
                throw new IllegalStateException("Failed to replicate conversation update for ID: " + id);
            }

        } else {
            // If no cluster exists, just delete the conversation locally
            deleteLocalConversation(id);
        }

        logger.debug("TTYG deleteConversation: {} => OK", id);
        // Returns the deleted conversation so callers can still use its data, such as the owner
        // name.
        return existingConversation;
    }

    public ConversationPersisted getConversation(String threadId) {
        logger.debug("TTYG getConversation: {}", threadId);
        ConversationPersisted conversationPersisted = getConversationPersisted(threadId);
        if (conversationPersisted != null) {
            // Only the owner of the conversation may access it
            if (GraphDBHTTPContext.getAuthenticatedUser().getUsername().equals(conversationPersisted.getUsername())) {
                logger.debug("TTYG getConversation: {} => OK", threadId);
                return conversationPersisted;
            } else {
                throw new NonExistentResourceRequested("Conversation not matching the requesting user");
            }
        } else {
            throw new IllegalArgumentException("No such conversation:" + threadId);
        }
    }

    public void renameConversation(String threadId, String name) {
        logger.debug("TTYG renameConversation {}: {}", threadId, name);
        ConversationPersisted existingConversation = getConversationPersisted(threadId);
        if (existingConversation == null) {
            throw new IllegalArgumentException("No such conversation:" + threadId);
        }

        // A fresh object is built instead of renaming in place, so existingConversation, which may
        // be the cached instance, stays unchanged for rollback. The responses list itself is
        // shared by both objects.
        ConversationPersisted newConversation = new ConversationPersisted();
        newConversation.setId(existingConversation.getId());
        newConversation.setUsername(existingConversation.getUsername());
        newConversation.setTimestamp(existingConversation.getTimestamp());
        newConversation.setName(name);
        newConversation.setConversationResponses(existingConversation.getConversationResponses());

        // Renaming skips trimming.
        updateConversationWithReplication(newConversation, existingConversation, false);
        logger.debug("TTYG renameConversation {}: {} => OK", threadId, name);
    }

    public List<ConversationPersisted> getConversationsWithoutMessages(Set<String> conversationsIDs, Consumer<String> onChatNotFound) {
        logger.debug("TTYG getConversations: {} (size)", conversationsIDs.size());
        // The result follows the iteration order of the given set.
        List<ConversationPersisted> conversations = new ArrayList<>(conversationsIDs.size());
        for (String id : conversationsIDs) {
            try {
                final ConversationPersisted conversationPersisted = getConversation(id);
                // The four-argument constructor copies only ID, name, timestamp and owner, leaving
                // the responses out.
                conversations.add(new ConversationPersisted(conversationPersisted.getId(), conversationPersisted.getName(), conversationPersisted.getTimestamp(), conversationPersisted.getUsername()));
            } catch (IllegalArgumentException e) {
                // A missing ID is passed to onChatNotFound only when it has the thread prefix;
                // other missing IDs are dropped silently.
                if (id.startsWith(THREAD_PREFIX)) {
                    logger.warn("List conversations: Conversation not found: {}", id);
                    onChatNotFound.accept(id);
                }
            } catch (NonExistentResourceRequested e) {
                // Conversations of other users are left out of the result and logged at debug
                // level only.
                logger.debug("Conversation not matching the requesting user: {}", e.getMessage());
            }
        }
        logger.debug("TTYG getConversations: {} (size) => {}", conversationsIDs.size(), conversations.size());
        return conversations;
    }

}
