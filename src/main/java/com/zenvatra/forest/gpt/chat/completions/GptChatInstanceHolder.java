/*
 * Spring component that creates the chat backend once and hands out the same instance afterwards.
 * The graphdb.llm.api property decides between GptAssistantChat and GptCompletionsChat. The
 * constructor only stores the services that GptCompletionsChat needs. init calls the getter at
 * startup, so the backend exists before its first caller asks for it.
 */
package com.zenvatra.forest.gpt.chat.completions;

import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocationManagement;
import com.zenvatra.forest.gpt.chat.GptAssistantChat;
import com.zenvatra.forest.gpt.chat.GptChat;
import com.zenvatra.forest.mcp.server.management.service.McpManagementService;
import com.zenvatra.forest.persistence.ConversationsPersistedConfig;
import com.zenvatra.forest.persistence.PersistedConfig;
import com.zenvatra.graphdb.Config;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds the one chat backend that graphdb.llm.api selects: the Assistants API for
 * openai-assistants, else chat completions. It is made at startup, so the completions backend has
 * registered its replication processor before any replicated update arrives.
 */
@Component
public class GptChatInstanceHolder {
    /**
     * Compared exactly and case-sensitively; any other value, or no value at all, selects the
     * completions backend.
     */
    public static final String ASSISTANTS_API = "openai-assistants";

    private final PersistedConfig persistedConfig;
    private final ConversationsPersistedConfig conversationsPersistedConfig;
    private final SemanticDataManagement dataManagement;
    private final SemanticLocationManagement locationManagement;
    private final McpManagementService mcpManagementService;
    /**
     * Null until the first call to the getter; it is read and written only inside the synchronized
     * getter.
     */
    private GptChat instance;

    @Autowired
    public GptChatInstanceHolder(PersistedConfig persistedConfig,
                                 ConversationsPersistedConfig conversationsPersistedConfig,
                                 SemanticDataManagement dataManagement,
                                 SemanticLocationManagement locationManagement,
                                 McpManagementService mcpManagementService) {
        this.persistedConfig = persistedConfig;
        this.conversationsPersistedConfig = conversationsPersistedConfig;
        this.dataManagement = dataManagement;
        this.locationManagement = locationManagement;
        this.mcpManagementService = mcpManagementService;
    }

    @PostConstruct
    void init() {
        // The result is discarded; the call only forces the backend to be created now.
        getGPTChatInstance();
    }

    /**
     * synchronized, so concurrent first calls cannot create two backends.
     */
    public synchronized GptChat getGPTChatInstance() {
        if (instance == null) {
            if (ASSISTANTS_API.equals(Config.getProperty("graphdb.llm.api"))) {
                instance = new GptAssistantChat(dataManagement);
            } else {
                instance = new GptCompletionsChat(persistedConfig, conversationsPersistedConfig, dataManagement,
                        locationManagement, mcpManagementService);
            }
        }
        return instance;
    }
}
