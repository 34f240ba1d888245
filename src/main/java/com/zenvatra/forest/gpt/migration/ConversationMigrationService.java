/*
 * For every account, fetches each of its Assistants API chats with all messages and stores it
 * under the same id in the conversations map, together with the account's username. Ids with the
 * completions thread prefix are skipped, and a chat that fails to load or store is logged and left
 * out without stopping the others. The done marker is written after the loop whatever failed, so
 * failed chats are not tried again on a later run.
 */
package com.zenvatra.forest.gpt.migration;

import com.zenvatra.forest.core.Account;
import com.zenvatra.forest.core.AccountsService;
import com.zenvatra.forest.gpt.chat.GptAssistantChat;
import com.zenvatra.forest.gpt.chat.GptChatMessage;
import com.zenvatra.forest.gpt.chat.completions.ConversationService;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationPersisted;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationResponsePersisted;
import com.zenvatra.forest.gpt.conversations.ConversationResponse;
import com.zenvatra.forest.persistence.ConversationsPersistedConfig;
import com.zenvatra.forest.persistence.PersistedConfig;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Copies each account's Assistants API chats with their messages into the conversation store of
 * the completions backend, under the same id and owner. Each question starts a new response that
 * holds it and the answers after it. It runs once per data folder.
 */
@Service
public class ConversationMigrationService {
    static final String CONVERSATIONS_DB_KEY = "conversations";
    private static final Logger logger = LoggerFactory.getLogger(ConversationMigrationService.class);

    private final PersistedConfig persistedConfig;
    private final ConversationsPersistedConfig conversationsPersistedConfig;
    private final AccountsService accountsService;

    @Autowired
    public ConversationMigrationService(PersistedConfig persistedConfig,
                                        ConversationsPersistedConfig conversationsPersistedConfig,
                                        AccountsService accountsService) {
        this.persistedConfig = persistedConfig;
        this.conversationsPersistedConfig = conversationsPersistedConfig;
        this.accountsService = accountsService;
    }

    public void migrate(GptAssistantChat gptAssistantChat) {
        // Shares the migration map of the agent migration under its own key, so agents and chats
        // are tracked as done separately.
        if (persistedConfig.getMap(AssistantsMigrationService.MIGRATION_KEY, String.class).containsKey(CONVERSATIONS_DB_KEY)) {
            return;
        }
        int count = 0;
        for (Account account : accountsService.getAll()) {
            // An account without a thread list has no chats to copy.
            if (account.getGptThreads() == null) {
                continue;
            }
            for (String threadId : account.getGptThreads()) {
                // Ids starting with ConversationService's thread prefix are not fetched from the
                // Assistants API.
                if (threadId.startsWith(ConversationService.THREAD_PREFIX)) {
                    continue;
                }
                try {
                    ConversationResponse chat = gptAssistantChat.getConversationWithAllMessages(threadId);
                    conversationsPersistedConfig.updateMapEntry(CONVERSATIONS_DB_KEY, ConversationPersisted.class,
                            threadId, toPersisted(chat, account.getUsername()));
                    count++;
                } catch (RuntimeException e) {
                    // Only the exception message is logged, so one bad chat costs a warning line
                    // and the loop goes on.
                    logger.warn("TTYG migration: chat {} of {} not copied: {}", threadId, account.getUsername(), e.getMessage());
                }
            }
        }
        persistedConfig.updateMapEntry(AssistantsMigrationService.MIGRATION_KEY, String.class, CONVERSATIONS_DB_KEY,
                MigrationMode.COPY.name());
        logger.info("TTYG migration: copied {} chats from the Assistants API", count);
    }

    /**
     * Groups the flat message list into responses: a new one begins at the first message and at
     * each user message, so a chat of user, assistant, assistant, user, assistant gives two
     * responses of three and two messages. Each response gets the chat id as its response id, and
     * the agent id of the last message in it that names one.
     */
    private ConversationPersisted toPersisted(ConversationResponse chat, String username) {
        ConversationPersisted persisted = new ConversationPersisted(chat.getId(), chat.getName(), chat.getTimestamp(), username);
        ConversationResponsePersisted current = null;
        for (GptChatMessage message : chat.getMessages()) {
            // The null check also opens a response when the chat starts with a non-user message,
            // so no message is dropped; the role is matched ignoring case.
            if (current == null || "user".equalsIgnoreCase(message.getRole())) {
                current = new ConversationResponsePersisted();
                current.setResponseID(chat.getId());
                current.setMessages(new ArrayList<>());
                persisted.getConversationResponses().add(current);
            }
            if (message.getAgentId() != null) {
                current.setAgentID(message.getAgentId());
            }
            current.getMessages().add(message);
        }
        return persisted;
    }
}
