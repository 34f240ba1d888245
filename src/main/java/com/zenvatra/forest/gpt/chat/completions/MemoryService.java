package com.zenvatra.forest.gpt.chat.completions;

import com.zenvatra.forest.gpt.chat.GptChatMessage;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationResponsePersisted;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.ChatMemoryProvider;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat memories of the running chats, one per chat id. A memory is filled from the stored
 * conversation when a question starts, on the request thread where the user is known, and dropped
 * when the answer is stored; the chat itself then reads it on another thread.
 */
public class MemoryService implements ChatMemoryProvider {
    private static final int MAX_MESSAGES = 1000;

    private final ConversationService conversationService;
    private final Map<String, ChatMemory> memories = new ConcurrentHashMap<>();
    private final Map<String, String> memoryAgents = new ConcurrentHashMap<>();

    public MemoryService(ConversationService conversationService) {
        this.conversationService = conversationService;
    }

    /**
     * Returns the one memory of the chat, so callers can lock on it. A new memory holds the earlier
     * questions and answers of the chat, without the terminal messages of cancelled or failed runs.
     */
    public ChatMemory getOrCreateMemory(String threadId, AgentConfig agentConfig) {
        memoryAgents.put(threadId, agentConfig.getId());
        return memories.computeIfAbsent(threadId, id -> {
            ChatMemory memory = newMemory(id);
            for (ConversationResponsePersisted response : conversationService.getConversation(id).getConversationResponses()) {
                for (GptChatMessage message : response.getMessages()) {
                    if (message.isTerminalState() || message.getMessage() == null || message.getMessage().isEmpty()) {
                        continue;
                    }
                    if ("user".equalsIgnoreCase(message.getRole())) {
                        memory.add(UserMessage.from(message.getMessage()));
                    } else {
                        memory.add(AiMessage.from(message.getMessage()));
                    }
                }
            }
            return memory;
        });
    }

    @Override
    public ChatMemory get(Object memoryId) {
        return memories.computeIfAbsent(String.valueOf(memoryId), this::newMemory);
    }

    private ChatMemory newMemory(String id) {
        return MessageWindowChatMemory.builder().id(id).maxMessages(MAX_MESSAGES).build();
    }

    public String getAgentForMemory(String memoryId) {
        return memoryAgents.get(memoryId);
    }

    /**
     * Drops the memory together with the tool calls and results it holds; the next question builds
     * it anew from the stored conversation.
     */
    public void removeMemoryWithToolExecutions(String threadId) {
        memories.remove(threadId);
    }

    public void removeConversationMemory(String id) {
        memories.remove(id);
        memoryAgents.remove(id);
    }

    public void removeAgentMemory(String agentId) {
        memoryAgents.entrySet().removeIf(entry -> {
            if (agentId.equals(entry.getValue())) {
                memories.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }
}
