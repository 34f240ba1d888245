/*
 * Handles replicated LLM updates. Each byte payload is split into components, and the update type
 * selects how they are read. Agent and conversation updates rebuild the objects from UTF-8 text
 * and JSON components and store them locally. Deletes remove the local agent or conversation, and
 * a conversation delete also drops the chat id from its owner's account.
 */
package com.zenvatra.forest.gpt.chat.completions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zenvatra.forest.core.Account;
import com.zenvatra.forest.core.AccountsService;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationPersisted;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationResponsePersisted;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.AgentConfigMapper;
import com.zenvatra.forest.mcp.server.management.service.McpManagementService;
import com.zenvatra.raft.update.SystemUpdate;
import com.zenvatra.raft.update.SystemUpdateProcessor;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies on a follower the agent and conversation updates the leader replicates. Each payload is
 * read in exactly the component order its SystemUpdate class writes.
 */
public class LLMUpdateProcessorImpl implements SystemUpdateProcessor {
    private static final Logger logger = LoggerFactory.getLogger(LLMUpdateProcessorImpl.class);

    private final AgentService agentService;
    private final ConversationService conversationService;
    private final AccountsService accountsService;
    private final McpManagementService mcpManagementService;

    public LLMUpdateProcessorImpl(AgentService agentService, ConversationService conversationService,
                                  AccountsService accountsService, McpManagementService mcpManagementService) {
        this.agentService = agentService;
        this.conversationService = conversationService;
        this.accountsService = accountsService;
        this.mcpManagementService = mcpManagementService;
    }

    @Override
    public void processUpdate(Type type, byte[] bytes) {
        // Components are addressed by fixed index, so a payload with fewer components than its
        // layout throws ArrayIndexOutOfBoundsException.
        byte[][] components = SystemUpdate.deserializeComponents(bytes);
        logger.debug("TTYG applying replicated update {}", type);
        switch (type) {
            case LLM_UPDATE_AGENT -> updateAgent(components);
            // Component 0 is the agent id.
            case LLM_DELETE_AGENT -> agentService.deleteLocalAgent(text(components[0]));
            case LLM_UPDATE_CONVERSATION -> updateConversation(components);
            case LLM_DELETE_CONVERSATION -> deleteConversation(text(components[0]), text(components[1]));
        }
    }

    /**
     * Layout: id, name, model, topP, temperature, contextSize, fingerprint, metadata, instructions.
     */
    private void updateAgent(byte[][] components) {
        // The layout puts topP before temperature, but this call passes component 4 ahead of
        // component 3; keep the order matched to baseConfig's parameters. contextSize has no
        // "null" handling, so any non-numeric text throws NumberFormatException.
        AgentConfig agentConfig = AgentConfigMapper.baseConfig(
                text(components[0]),
                text(components[1]),
                text(components[2]),
                toDouble(text(components[4])),
                toDouble(text(components[3])),
                Integer.parseInt(text(components[5])));
        // Metadata is a JSON map of strings, applied before the fingerprint is set.
        agentConfig.setFromMetadata(SystemUpdate.deserializeObject(components[7], new TypeReference<Map<String, String>>() {
        }));
        agentConfig.setFingerprint(text(components[6]));
        // Instructions travel as their own component and are passed separately from the config.
        agentService.createOrUpdateLocalAgent(agentConfig, text(components[8]));
    }

    /**
     * Layout: id, name, timestamp, username, responses.
     */
    private void updateConversation(byte[][] components) {
        ConversationPersisted conversation = new ConversationPersisted(text(components[0]), text(components[1]),
                Long.parseLong(text(components[2])), text(components[3]));
        conversation.setConversationResponses(SystemUpdate.deserializeObject(components[4],
                new TypeReference<List<ConversationResponsePersisted>>() {
                }));
        conversationService.updateLocalConversation(conversation, false);
    }

    private void deleteConversation(String id, String username) {
        // The local copy is removed first; the account is only edited when the user exists and
        // still lists the id.
        conversationService.deleteLocalConversation(id);
        Account account = accountsService.getAccount(username);
        if (account != null && account.getGptThreads() != null && account.getGptThreads().contains(id)) {
            // The change is made on a passwordless clone, and the clone is what gets saved.
            Account changed = account.clonePasswordless();
            Set<String> chatIds = changed.getGptThreads();
            chatIds.remove(id);
            accountsService.editUserAccount(changed, false);
        }
    }

    private static String text(byte[] bytes) {
        // Every text component is decoded as UTF-8.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The leader writes a missing value as the text "null".
     */
    private static Double toDouble(String value) {
        // For example, "0.7" becomes 0.7 and "null" becomes null; any other non-numeric text
        // throws NumberFormatException.
        return "null".equals(value) ? null : Double.valueOf(value);
    }
}
