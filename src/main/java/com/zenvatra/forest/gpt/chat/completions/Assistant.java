package com.zenvatra.forest.gpt.chat.completions;

import dev.langchain4j.service.MemoryId;
import dev.langchain4j.service.Result;
import dev.langchain4j.service.UserMessage;

/**
 * The langchain4j AI service of one agent. The memory id is the chat's id.
 */
public interface Assistant {

    Result<String> chat(@MemoryId String memoryId, @UserMessage String userMessage);
}
