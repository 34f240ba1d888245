package com.zenvatra.forest.gpt.chat.completions;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.service.tool.ToolExecutor;

/**
 * Runs the tool calls of the model through the chat, with the agent of the chat whose memory made
 * the call. The chat id makes the call cancellable.
 */
public class LangchainToolExecutor implements ToolExecutor {
    private final GptCompletionsChat chat;

    public LangchainToolExecutor(GptCompletionsChat chat) {
        this.chat = chat;
    }

    @Override
    public String execute(ToolExecutionRequest request, Object memoryId) {
        String threadId = String.valueOf(memoryId);
        return chat.callTool(request.name(), request.arguments(), chat.getAgentConfigForMemory(threadId), null, threadId);
    }
}
