/*
 * Copies each agent config from the Assistants API into the agent store of the completions backend
 * under its own id, then writes a done marker into the migration map so later calls return false
 * at once. The marker is written only after every agent was copied, so a failure midway leaves no
 * marker and the next start copies again, overwriting entries already written under the same ids.
 */
package com.zenvatra.forest.gpt.migration;

import com.zenvatra.forest.gpt.chat.GptAssistantChat;
import com.zenvatra.forest.gpt.chat.completions.persistence.AgentConfigPersisted;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.persistence.PersistedConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Copies the agents this installation keeps in the Assistants API into the agent store of the
 * completions backend, under the same ids. It runs once per data folder.
 */
@Service
public class AssistantsMigrationService {
    /**
     * Name of the map that holds the done markers; ConversationMigrationService uses the same map
     * with its own key.
     */
    static final String MIGRATION_KEY = "ttyg-migration";
    static final String AGENTS_DB_KEY = "agents";
    private static final Logger logger = LoggerFactory.getLogger(AssistantsMigrationService.class);

    private final PersistedConfig persistedConfig;

    @Autowired
    public AssistantsMigrationService(PersistedConfig persistedConfig) {
        this.persistedConfig = persistedConfig;
    }

    /**
     * @return true when the agents were copied now, so the chats should follow
     */
    public boolean migrate(GptAssistantChat gptAssistantChat, MigrationMode mode) {
        // Only the presence of the key counts; its stored value, the mode name, is not read here.
        if (persistedConfig.getMap(MIGRATION_KEY, String.class).containsKey(AGENTS_DB_KEY)) {
            return false;
        }
        try {
            int count = 0;
            for (AgentConfig agentConfig : gptAssistantChat.getAgentConfigs()) {
                AgentConfigPersisted persisted = new AgentConfigPersisted();
                persisted.setId(agentConfig.getId());
                persisted.setName(agentConfig.getName());
                persisted.setModel(agentConfig.getModel());
                persisted.setTemperature(agentConfig.getTemperature());
                persisted.setTopP(agentConfig.getTopP());
                persisted.setContextSize(agentConfig.getContextSize());
                // Instructions, tools, repository and the other values beyond the LLM settings
                // travel as the metadata JSON built by AgentConfig.toMetadata.
                persisted.setMetadata(agentConfig.toMetadata());
                persistedConfig.updateMapEntry(AGENTS_DB_KEY, AgentConfigPersisted.class, agentConfig.getId(), persisted);
                count++;
            }
            persistedConfig.updateMapEntry(MIGRATION_KEY, String.class, AGENTS_DB_KEY, mode.name());
            logger.info("TTYG migration ({}): copied {} agents from the Assistants API", mode, count);
            return true;
        } catch (RuntimeException e) {
            logger.warn("TTYG migration of the Assistants API agents failed, it will be tried at the next start", e);
            return false;
        }
    }
}
