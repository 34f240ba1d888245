/*
 * Manages LLM chat agents: each agent's configuration is kept in a persisted map under one key,
 * and a ready-to-use Assistant built from it is cached in memory by agent ID. Public create,
 * update and delete calls first check whether the ID exists. The change is then applied locally,
 * or, when the current location has a replication cluster, leadership is checked, the change is
 * applied and a system update is sent to the cluster. Create and update change local state before
 * replicating and undo it if replication reports no success, while delete replicates first and
 * only then removes local state.
 */
package com.zenvatra.forest.gpt.chat.completions;

import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.gpt.AgentDeleteSystemUpdate;
import com.zenvatra.forest.gpt.AgentSystemUpdate;
import com.zenvatra.forest.gpt.chat.completions.persistence.AgentConfigPersisted;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.AgentConfigMapper;
import com.zenvatra.forest.persistence.PersistedConfig;
import com.zenvatra.graphdb.gpt.ChatModelFactory;
import com.zenvatra.raft.GraphDBReplicationCluster;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.tool.ToolExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentService implements ClusterValidationService {
    private static final Logger logger = LoggerFactory.getLogger(AgentService.class);
    private final LangchainToolExecutor toolExecutor;
    private PersistedConfig persistedConfig;
    private SemanticDataManagement dataManagement;
    /**
     * Key of the persisted map that holds one AgentConfigPersisted per agent ID; every read, write
     * and delete of agent configs in this class goes through it.
     */
    protected final String AGENTS_DB_KEY = "agents";
    private final MemoryService memoryService;
    /**
     * Built assistants by agent ID, filled lazily by getAssistant, replaced by
     * createOrUpdateLocalAgent and cleared per agent by deleteLocalAgent. Entries are not rebuilt
     * when the repository changes, so their instructions stay as computed when they were built.
     */
    final Map<String, Assistant> assistants = new HashMap<>();

    public AgentService(LangchainToolExecutor langchainToolExecutor, MemoryService memoryService, PersistedConfig persistedConfig, SemanticDataManagement dataManagement) {
        this.toolExecutor = langchainToolExecutor;
        this.memoryService = memoryService;
        this.persistedConfig = persistedConfig;
        this.dataManagement = dataManagement;
    }

    /**
     * @param assistantId       - the ID of the assistant
     * @param connection - The repository connection used to build the assistant instructions.
     * @return - the assistant
     */
    public Assistant getAssistant(String assistantId, RepositoryConnection connection) {
        // A cached assistant is returned as is, so the connection is only used to compute
        // instructions on the first request for this ID.
        if (!assistants.containsKey(assistantId)) {
            var agentConfigPersisted = getAgentConfigPersisted(assistantId);
            if (agentConfigPersisted == null) {
                // TTYG will only use agents that are persisted
                throw new IllegalArgumentException("Agent with ID " + assistantId + " does not exist");
            } else {
                // If the agent is configured, add it to the available ones
                AgentConfig agentConfig = agentConfigFromPersisted(agentConfigPersisted);
                // createAssistant stores the new assistant in the map, which is why the lookup
                // below then finds it.
                createAssistant(agentConfig, agentConfig.toAssistantInstructions(connection));
            }
        }
        return assistants.get(assistantId);
    }

    /**
     * Returns null when the map has no entry for the ID; callers use that null as the signal that
     * the agent does not exist.
     */
    private AgentConfigPersisted getAgentConfigPersisted(String agentID) {
        return persistedConfig.getMap(AGENTS_DB_KEY, AgentConfigPersisted.class).get(agentID);
    }

    /**
     * Duplicate IDs are refused before any local or cluster change happens.
     */
    public void createAgent(AgentConfig agentConfig, RepositoryConnection connection) {
        // Check if an agent with the same ID already exists
        if (getAgentConfigPersisted(agentConfig.getId()) != null) {
            throw new IllegalArgumentException("Agent with ID " + agentConfig.getId() + " already exists");
        }
        createAgentWithReplication(agentConfig, connection);
    }
    /**
     * Only an already persisted agent can be updated, and the check runs before the old config is
     * read for rollback.
     */
    public void updateAgent(AgentConfig agentConfig, RepositoryConnection connection) {
        // Check that an agent with this ID exists
        if (getAgentConfigPersisted(agentConfig.getId()) == null) {
            throw new IllegalArgumentException("Agent with ID " + agentConfig.getId() + " does not exist");
        }
        updateAgentWithReplication(agentConfig, connection);
    }


    private void createAgentWithReplication(AgentConfig agentConfig, RepositoryConnection connection) {
        GraphDBReplicationCluster replicationCluster = dataManagement.getCurrentLocationOrThrow().getReplicationCluster();
        // Instructions are computed once, and the same string goes into the local assistant and
        // into the replicated update.
        String instructions = agentConfig.toAssistantInstructions(connection);
        if (replicationCluster != null) {
            // Validate leadership only if cluster exists
            validateLeadership(replicationCluster);
            createOrUpdateLocalAgent(agentConfig, instructions);
            // Attempt to replicate the update to the cluster
            boolean isSuccessfulReplication = replicationCluster.replicateSystemUpdate(new AgentSystemUpdate(agentConfig, instructions), "LLM") >= 1;
            if (!isSuccessfulReplication) {
                logger.error("Failed to replicate agent create for agent ID: {}", agentConfig.getId());
                // Rollback if replication fails
                deleteLocalAgent(agentConfig.getId());
                throw new IllegalStateException("Failed to replicate agent create for agent ID: " + agentConfig.getId());
            }
        } else {
            // If no cluster exists, just save the store locally
            createOrUpdateLocalAgent(agentConfig, instructions);
        }
    }

    private void updateAgentWithReplication(AgentConfig newAgentConfig, RepositoryConnection connection) {
        GraphDBReplicationCluster replicationCluster = dataManagement.getCurrentLocationOrThrow().getReplicationCluster();
        // The previous config is read before it is overwritten so it can be restored if
        // replication fails; getAgentConfig throws if the entry is gone.
        AgentConfig saveAgentConfig = getAgentConfig(newAgentConfig.getId());
        String instructions = newAgentConfig.toAssistantInstructions(connection);
        if (replicationCluster != null) {
            validateLeadership(replicationCluster);
            createOrUpdateLocalAgent(newAgentConfig, instructions);
            boolean isSuccessFulReplication = replicationCluster.replicateSystemUpdate(new AgentSystemUpdate(newAgentConfig, instructions), "LLM") >= 1;
            if (!isSuccessFulReplication) {
                logger.error("Failed to replicate agent update for agent ID: {}", newAgentConfig.getId());
                // Restores the old config, but its instructions are recomputed from the current
                // connection instead of reusing text built before the update.
                createOrUpdateLocalAgent(saveAgentConfig, saveAgentConfig.toAssistantInstructions(connection));
                throw new IllegalStateException("Failed to replicate agent update for agent ID: " + newAgentConfig.getId());
            }
        }
        else {
            createOrUpdateLocalAgent(newAgentConfig, instructions);
        }
    }

    /**
     * Rebuilds the assistant first and then writes the persisted entry, so the cached assistant
     * and the stored config for this ID both reflect agentConfig; for an existing ID both are
     * replaced.
     */
    public void createOrUpdateLocalAgent(AgentConfig agentConfig, String instructions) {
        createAssistant(agentConfig, instructions);
        persistedConfig.updateMapEntry(
                AGENTS_DB_KEY,
                AgentConfigPersisted.class,
                agentConfig.getId(),
                persistedConfigFromAgentConfig(agentConfig)
        );
    }

    /**
     * Builds a langchain4j AI service for the Assistant interface from the agent's model,
     * temperature and top-p, its enabled tools, a fixed system message and the shared memory
     * service as chat memory provider.
     */
    private void createAssistant(AgentConfig agentConfig, String systemInstructions) {
        ChatModel chatModel = ChatModelFactory.createChatModel(agentConfig.getModel(), agentConfig.getTemperature(), agentConfig.getTopP());
        Map<ToolSpecification, ToolExecutor> toolExecutorMap = new HashMap<>();

        agentConfig.getTools()
                .entrySet()
                .stream()
                .filter(e -> e.getValue().isEnabled())
                .forEach(e -> toolExecutorMap.put(e.getValue().toToolSpecification(), toolExecutor));

        Assistant assistant = AiServices.builder(Assistant.class)
                .chatModel(chatModel)
                .systemMessageProvider(o -> systemInstructions)
                .tools(toolExecutorMap)
                .chatMemoryProvider(memoryService)
                .build();
        // Overwrites any assistant previously cached under this ID.
        assistants.put(agentConfig.getId(), assistant);
    }

    /**
     * @param agentId - ID of the agent to get
     * @return agent configuration corresponding to given agent ID
     * @throws IllegalArgumentException if no agent with the given ID exists
     */
    public AgentConfig getAgentConfig(String agentId) {
        var existingAgentConfig = getAgentConfigPersisted(agentId);
        if (existingAgentConfig != null) {
            return agentConfigFromPersisted(existingAgentConfig);
        } else {
            throw new IllegalArgumentException("Agent with ID " + agentId + " does not exist");
        }
    }

    public void deleteAgentWithReplication(String agentId) {
        var existingAgentConfig = getAgentConfigPersisted(agentId);
        if (existingAgentConfig == null) {
            throw new IllegalArgumentException("Agent with ID " + agentId + " does not exist");
        }

        GraphDBReplicationCluster replicationCluster = dataManagement.getCurrentLocationOrThrow().getReplicationCluster();

        if (replicationCluster != null) {
            // Validate leadership only if cluster exists
            validateLeadership(replicationCluster);

            // Don't successfully commit operation until successful replication
            boolean isSuccessful = replicationCluster.replicateSystemUpdate(new AgentDeleteSystemUpdate(agentId), "LLM") >= 1;
            // Here the cluster update is sent before any local change, so a failed replication
            // leaves the local agent untouched and needs no rollback.
            if (!isSuccessful) {
                logger.error("Failed to replicate agent delete");
                throw new IllegalStateException("Failed to replicate agent delete for agent ID: " + agentId);
            } else {
                deleteLocalAgent(agentId);
            }
        } else {
            deleteLocalAgent(agentId);
        }
    }

    /**
     * Clears the agent from all three places it is kept: the assistant map, the memory service and
     * the persisted map.
     */
    public void deleteLocalAgent(String agentId) {
        assistants.remove(agentId);
        memoryService.removeAgentMemory(agentId);
        persistedConfig.deleteMapEntry(AGENTS_DB_KEY, AgentConfigPersisted.class, agentId);
    }

    public List<AgentConfig> getAgentConfigs() {
        Map<String, AgentConfigPersisted> persistedAgentConfig = persistedConfig.getMap(AGENTS_DB_KEY, AgentConfigPersisted.class);

        if (persistedAgentConfig == null) {
            // With no map at all a new empty mutable list is returned; otherwise the result comes
            // from Stream.toList and is unmodifiable.
            return new LinkedList<>();
        }

        return persistedAgentConfig
                .values().stream()
                .map(this::agentConfigFromPersisted)
                .toList();
    }

    /**
     * Inverse of persistedConfigFromAgentConfig: six scalar fields build the base config, then
     * setFromMetadata restores the remaining settings from the stored metadata.
     */
    private AgentConfig agentConfigFromPersisted(AgentConfigPersisted persisted) {
        AgentConfig agentConfig = AgentConfigMapper.baseConfig(
                persisted.getId(),
                persisted.getName(),
                persisted.getModel(),
                persisted.getTemperature(),
                persisted.getTopP(),
                persisted.getContextSize());
        agentConfig.setFromMetadata(persisted.getMetadata());
        return agentConfig;
    }

    /**
     * Copies the scalar fields one by one and folds everything else into metadata via toMetadata;
     * a setting that is carried neither here nor in the metadata is lost when the config is read
     * back.
     */
    private AgentConfigPersisted persistedConfigFromAgentConfig(AgentConfig agentConfig) {
        var agentConfigPersisted = new AgentConfigPersisted();
        agentConfigPersisted.setId(agentConfig.getId());
        agentConfigPersisted.setTemperature(agentConfig.getTemperature());
        agentConfigPersisted.setModel(agentConfig.getModel());
        agentConfigPersisted.setTopP(agentConfig.getTopP());
        agentConfigPersisted.setContextSize(agentConfig.getContextSize());
        agentConfigPersisted.setName(agentConfig.getName());
        agentConfigPersisted.setMetadata(agentConfig.toMetadata());
        return agentConfigPersisted;
    }
}
