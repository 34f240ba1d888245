/*
 * Runs agent chats over a stored conversation history and handles the conversation and agent
 * operations around them. The constructor wires the services together: ConversationService stores
 * conversations, MemoryService keeps per-conversation chat memory, AgentService builds assistants
 * that use the shared tool executor, and an update processor is registered with location
 * management. getConversationResponse runs one assistant call on the inherited cancellation
 * executor and keeps its future in runningChats, so cancelChat can interrupt it. The question, the
 * answer and the tool calls are then saved to the conversation. explainResponse later reads those
 * saved tool calls back to rebuild the queries behind an answer.
 */
package com.zenvatra.forest.gpt.chat.completions;

import com.azure.ai.openai.assistants.models.RunStatus;
import com.google.common.annotations.VisibleForTesting;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocationManagement;
import com.zenvatra.forest.gpt.chat.GptChat;
import com.zenvatra.forest.gpt.chat.GptChatMessage;
import com.zenvatra.forest.gpt.chat.TerminalStatus;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationPersisted;
import com.zenvatra.forest.gpt.chat.completions.persistence.ConversationResponsePersisted;
import com.zenvatra.forest.gpt.chat.completions.persistence.ToolExecutionPersisted;
import com.zenvatra.forest.gpt.conversations.CancelResponse;
import com.zenvatra.forest.gpt.conversations.ConversationResponse;
import com.zenvatra.forest.gpt.conversations.Usage;
import com.zenvatra.forest.gpt.model.AssistantsRequest;
import com.zenvatra.forest.gpt.model.AssistantsResponse;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.AgentInstructions;
import com.zenvatra.forest.gpt.ttyg.JSONUtil;
import com.zenvatra.forest.gpt.ttyg.tools.Tool;
import com.zenvatra.forest.mcp.server.management.service.McpManagementService;
import com.zenvatra.forest.persistence.ConversationsPersistedConfig;
import com.zenvatra.forest.persistence.PersistedConfig;
import com.zenvatra.graphdb.gpt.explain.ExplainMessage;
import com.zenvatra.graphdb.gpt.explain.ExplainRequestMessage;
import com.zenvatra.graphdb.gpt.explain.ExplainResponseMessage;
import com.zenvatra.graphdb.gpt.quota.QuotaUtils;

import dev.langchain4j.model.openai.internal.chat.Role;
import dev.langchain4j.model.output.TokenUsage;
import dev.langchain4j.service.Result;
import dev.langchain4j.service.tool.ToolExecution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GptCompletionsChat extends GptChat {

    private static final Logger logger = LoggerFactory.getLogger(GptCompletionsChat.class);

    /**
     * In-flight chat futures keyed by conversation id. getConversationResponse adds an entry when
     * it submits a run and removes it afterwards, and cancelChat uses the entry to interrupt the
     * run.
     */
    private final ConcurrentHashMap<String, Future<?>> runningChats = new ConcurrentHashMap<>();

    /**
     * Holds per-conversation chat memory; the memory object it returns is also the lock that
     * getConversationResponse holds for a whole run.
     */
    private final MemoryService memoryService;

    final AgentService agentService;

    final ConversationService conversationService;

    /**
     * Tool executor created from this chat and handed to AgentService by the main constructor.
     */
    private LangchainToolExecutor toolExecutor;

    /**
     * The order of construction matters: MemoryService needs the ConversationService, and
     * AgentService needs both the tool executor and the MemoryService, so each is built before the
     * one that uses it.
     */
    protected GptCompletionsChat(
            PersistedConfig persistedConfig,
            ConversationsPersistedConfig conversationsPersistedConfig,
            SemanticDataManagement dataManagement,
            SemanticLocationManagement locationManagement,
            McpManagementService mcpManagementService) {
        super(dataManagement);
        toolExecutor = new LangchainToolExecutor(this);
        this.conversationService = new ConversationService(conversationsPersistedConfig, dataManagement);
        this.memoryService = new MemoryService(conversationService);
        this.agentService = new AgentService(toolExecutor, memoryService, persistedConfig, dataManagement);
        // Gives location management an update processor that works with the same agent and
        // conversation services this chat uses.
        locationManagement.setLLMProcessor(new LLMUpdateProcessorImpl(agentService, conversationService,
                locationManagement.getAccountsService(), mcpManagementService));
    }

    /**
     * Test constructor that takes ready-made services; the tool executor built here is not passed
     * to the supplied AgentService, and no update processor is registered.
     */
    @VisibleForTesting
    protected GptCompletionsChat(ConversationService conversationService, AgentService agentService,
                                 SemanticDataManagement dataManagement) {
        super(dataManagement);
        this.conversationService = conversationService;
        this.memoryService = new MemoryService(conversationService);
        this.agentService = agentService;
        this.toolExecutor = new LangchainToolExecutor(this);
    }

    /**
     * Finds the agent bound to a memory id and loads its config; throws IllegalArgumentException
     * when the memory has no agent.
     */
    AgentConfig getAgentConfigForMemory(String memoryID) {
        String agentID = memoryService.getAgentForMemory(memoryID);
        if (agentID == null) {
            throw new IllegalArgumentException("No agent for memory: " + memoryID);
        }
        return agentService.getAgentConfig(agentID);
    }

    /**
     * Answers one question in a conversation and returns a response holding only the new answer
     * message. Calls that get the same memory object for a thread run one at a time, because that
     * object is the lock. A run ends in one of three ways: success, cancellation or failure.
     * Cancellation and failure replace the answer with a terminal message.
     */
    @Override
    protected ConversationResponse getConversationResponse(String threadId, String question,
                                                           String assistantId, Integer tzOffset, AgentConfig agentConfig) {
        synchronized (memoryService.getOrCreateMemory(threadId, agentConfig)) {
            try {
                // The question carries no agent id; the answer starts with empty text, and its id
                // is kept so that a terminal replacement keeps the same message id.
                GptChatMessage questionMessage = createChatMessage(threadId, null, question, Role.USER);
                GptChatMessage answerMessage = createChatMessage(threadId, assistantId, "", Role.ASSISTANT);
                String answerMessageId = answerMessage.getId();
                // The repository connection is opened and closed inside the worker task, so it
                // belongs to the thread that runs the assistant.
                Callable<Result<String>> task = () -> {
                    try (RepositoryConnection connection = getRepositoryConnection(agentConfig.getRepositoryId())) {
                        Assistant assistant = agentService.getAssistant(assistantId, connection);
                        return assistant.chat(threadId, question);
                    }
                };
                Future<Result<String>> future = cancellationExecutor.submit(task);
                // Registering the future lets cancelChat reach this run; put replaces any earlier
                // entry for the same thread.
                runningChats.put(threadId, future);
                Result<String> chatResponse = null;
                AtomicBoolean isCancelled = new AtomicBoolean(false);
                AtomicBoolean isFailed = new AtomicBoolean(false);
                try {
                    chatResponse = future.get();
                } catch (InterruptedException e) {
                    future.cancel(true);
                    Thread.currentThread().interrupt();
                    isFailed.set(true);
                    logger.error(e.getMessage(), e);
                } catch (CancellationException e) {
                    isCancelled.set(true);
                } catch (ExecutionException e) {
                    isFailed.set(true);
                    logger.error(e.getMessage(), e);
                } finally {
                    // Unregister only if the entry still belongs to this run
                    runningChats.compute(threadId, (key, current) -> current == future ? null : current);
                }

                // The stored conversation is read only after the run has ended.
                ConversationPersisted conversationPersisted = conversationService.getConversation(threadId);

                // After cancellation or failure chatResponse is still null, so the terminal
                // message built here is what gets saved and returned.
                if (isCancelled.get()) {
                    answerMessage = buildTerminalResponse(answerMessageId, threadId, assistantId,
                            TerminalStatus.CANCELLED,
                            CANCEL_CHAT_STATUS);
                }
                if (isFailed.get()) {
                    answerMessage = buildTerminalResponse(answerMessageId, threadId, assistantId, TerminalStatus.FAILED,
                            FAILED_CHAT_STATUS);
                }
                // Usage is computed, and quota consumed, only when the assistant returned a
                // result.
                Usage usage = null;
                if (chatResponse != null) {
                    usage = processAndConsumeTokenUsage(chatResponse.tokenUsage());
                    // An empty reply leaves the placeholder text in place; the check below then
                    // rejects it.
                    if (chatResponse.content() != null && !chatResponse.content().isEmpty()) {
                        answerMessage.setMessage(chatResponse.content());
                    }
                }

                answerMessage.setUsage(usage);
                ConversationResponse conversationResponse = new ConversationResponse();
                conversationResponse.setId(threadId);
                conversationResponse.setName(conversationPersisted.getName());
                // The newer of the stored timestamp and the answer timestamp, both in epoch
                // seconds.
                conversationResponse.setTimestamp(Math.max(conversationPersisted.getTimestamp(), answerMessage.getTimestamp()));

                conversationResponse.setMessages(List.of(answerMessage));
                conversationResponse.setUsage(usage);
                ConversationPersisted conversationPersistedUpdated;
                // A successful but empty reply throws before anything is saved, so neither message
                // is stored, although its tokens were already consumed above. Cancelled or failed
                // runs save the question and the terminal answer with no tool calls.
                if (chatResponse != null) {
                    if (chatResponse.content() == null || chatResponse.content().isEmpty()) {
                        throw new IllegalStateException(
                                "The AI returned an empty response. This isn\u2019t an issue on your side, please try again later.");
                    }
                    conversationPersistedUpdated = addMessageToConversation(conversationPersisted,
                            List.of(questionMessage, answerMessage), chatResponse.toolExecutions());
                } else {
                    conversationPersistedUpdated = addMessageToConversation(conversationPersisted,
                            List.of(questionMessage, answerMessage), new ArrayList<>());
                }
                conversationService.updateConversation(conversationPersistedUpdated);
                return conversationResponse;
            } finally {
                // Runs on every path, including exceptions, so the memory for this thread and its
                // tool executions are removed after each question.
                memoryService.removeMemoryWithToolExecutions(threadId);
            }
        }

    }

    /**
     * Builds the message shown for a cancelled or failed run. It reuses the placeholder id, so the
     * saved and returned answer keeps the id the run started with, and it marks the message as
     * terminal with the given status.
     */
    private GptChatMessage buildTerminalResponse(String responseID, String threadId, String assistantId,
                                                 TerminalStatus status, String messageText) {
        GptChatMessage message = new GptChatMessage();
        message.setId(responseID);
        message.setConversationId(threadId);
        message.setAgentId(assistantId);
        message.setRole(Role.ASSISTANT.name().toLowerCase());
        message.setMessage(messageText);
        message.setTimestamp(System.currentTimeMillis() / 1000);
        message.setTerminalState(true);
        message.setTerminalStatusCode(status);
        return message;
    }

    /**
     * Converts model token counts to Usage and charges them to the quota. A null count is treated
     * as 0: input 120 and output null gives consumeTokens(120, 0) with 0 completion tokens. The
     * total is taken from the model and not summed, so a null total becomes 0 even when the other
     * counts are set. A null tokenUsage gives an empty Usage and consumes nothing.
     */
    private Usage processAndConsumeTokenUsage(TokenUsage tokenUsage) {
        Usage usage = new Usage();
        if (tokenUsage != null) {
            Integer inputTokens = tokenUsage.inputTokenCount();
            if (tokenUsage.inputTokenCount() == null) {
                inputTokens = 0;
            }
            Integer outputTokens = tokenUsage.outputTokenCount();
            if (tokenUsage.outputTokenCount() == null) {
                outputTokens = 0;
            }
            QuotaUtils.consumeTokens(inputTokens, outputTokens);
            usage.setCompletionTokens(outputTokens);
            usage.setPromptTokens(inputTokens);

            Integer totalTokens = tokenUsage.totalTokenCount();
            if (tokenUsage.totalTokenCount() == null) {
                totalTokens = 0;
            }
            usage.setTotalTokens(totalTokens);
        }
        return usage;
    }

    @NotNull
    private static GptChatMessage createChatMessage(String threadId, String assistantId, String message, Role role) {
        GptChatMessage gptChatMessage = new GptChatMessage();
        gptChatMessage.setAgentId(assistantId);
        gptChatMessage.setMessage(message);
        gptChatMessage.setConversationId(threadId);

        String messageID = "msg_" + UUID.randomUUID();
        gptChatMessage.setId(messageID);
        gptChatMessage.setRole(role.name().toLowerCase());
        gptChatMessage.setTimestamp(System.currentTimeMillis() / 1000);
        return gptChatMessage;
    }

    /**
     * Appends one question/answer exchange to the conversation and returns the same mutated
     * object. The answer is the first message whose role matches ASSISTANT ignoring case;
     * orElseThrow raises NoSuchElementException when there is none. The tool calls are stored
     * under the answer's message id, which is the key explainResponse uses to find them. The
     * conversation timestamp only moves forward.
     */
    private ConversationPersisted addMessageToConversation(ConversationPersisted conversationPersisted,
                                                           List<GptChatMessage> chatMessages, List<ToolExecution> toolExecutions) {
        GptChatMessage answer = chatMessages.stream().filter(m -> m.getRole().equalsIgnoreCase(Role.ASSISTANT.name()))
                .findFirst().orElseThrow();
        String threadId = answer.getConversationId();
        ConversationResponsePersisted conversationResponsePersisted = new ConversationResponsePersisted();
        conversationResponsePersisted.setResponseID(threadId);
        conversationResponsePersisted.setAgentID(answer.getAgentId());
        conversationResponsePersisted.setMessages(chatMessages);
        conversationResponsePersisted.getToolExecutions()
                .put(answer.getId(), toolExecutions.stream().map(this::toToolExecutionPersisted).toList());

        if (answer.getTimestamp() > conversationPersisted.getTimestamp()) {
            conversationPersisted.setTimestamp(answer.getTimestamp());
        }
        conversationPersisted.getConversationResponses().add(conversationResponsePersisted);
        return conversationPersisted;
    }

    /**
     * Copies the request id, name and arguments, and the result, of one tool call into storable
     * form.
     */
    private ToolExecutionPersisted toToolExecutionPersisted(ToolExecution toolExecution) {
        ToolExecutionPersisted toolExecutionPersisted = new ToolExecutionPersisted();
        toolExecutionPersisted.setRequestID(toolExecution.request().id());
        toolExecutionPersisted.setResult(toolExecution.result());
        toolExecutionPersisted.setRequestArguments(toolExecution.request().arguments());
        toolExecutionPersisted.setRequestName(toolExecution.request().name());
        return toolExecutionPersisted;
    }

    @Override
    protected void editAgentFingerprint(AgentConfig newAgentConfig, RepositoryConnection connection) {
        agentService.updateAgent(newAgentConfig, connection);
    }

    @Override
    public ConversationResponse continueChat(String threadId, String runId, String agentId, Integer tzOffset) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public GptChatMessage createConversation() {
        String id = conversationService.createConversation().getId();
        GptChatMessage message = new GptChatMessage();
        message.setConversationId(id);
        return message;
    }

    @Override
    public ConversationResponse renameConversation(String threadId, String name) {
        // Renames the conversation first and then reads it back, so the response shows the stored
        // state.
        conversationService.renameConversation(threadId, name);
        return fromConversationPersisted(conversationService.getConversation(threadId));
    }

    /**
     * Flattens the messages of all stored exchanges in stored order. Each exchange holds its
     * question before its answer, so the messages alternate in that way.
     */
    private ConversationResponse fromConversationPersisted(ConversationPersisted conversationPersisted) {
        ConversationResponse conversationResponse = new ConversationResponse();
        conversationResponse.setId(conversationPersisted.getId());
        conversationResponse.setName(conversationPersisted.getName());
        conversationResponse.setTimestamp(conversationPersisted.getTimestamp());
        conversationPersisted.getConversationResponses()
                .forEach(crp -> conversationResponse.getMessages().addAll(crp.getMessages()));
        return conversationResponse;
    }

    @Override
    public ConversationResponse getConversation(String threadId) {
        return fromConversationPersisted(conversationService.getConversation(threadId));
    }

    @Override
    public List<ConversationResponse> getConversations(Set<String> conversationsIDs, Consumer<String> onChatNotFound) {
        return conversationService.getConversationsWithoutMessages(conversationsIDs, onChatNotFound)
                .stream().map(this::fromConversationPersisted).toList();
    }

    @Override
    public ConversationResponse deleteConversation(String id) {
        // Chat memory is dropped before the stored conversation is deleted; the response is built
        // from what the deletion returns.
        memoryService.removeConversationMemory(id);
        return fromConversationPersisted(conversationService.deleteConversation(id));
    }

    /**
     * Cancels the running chat of a conversation. A null id returns before the base class is
     * called; otherwise the base cancel always runs, even when no run is registered.
     */
    @Override
    public CancelResponse cancelChat(String threadId) {
        if (threadId == null) {
            return new CancelResponse(NO_CONVERSATION_TO_CANCEL);
        }
        super.cancelChat(threadId);
        var future = runningChats.get(threadId);
        if (future == null) {
            return new CancelResponse(NO_CONVERSATION_TO_CANCEL);
        }
        // Interrupting the worker makes the waiting getConversationResponse receive
        // CancellationException and save a cancelled answer. remove(key, value) leaves the entry
        // alone if another run has replaced it.
        future.cancel(true);
        runningChats.remove(threadId, future);
        return new CancelResponse(RunStatus.CANCELLED, CANCEL_CHAT_STATUS);
    }

    /**
     * Rebuilds the queries behind one stored answer from its saved tool calls. An unknown
     * conversation id is rejected; a null answer id returns an empty list of query methods.
     */
    @Override
    public ExplainResponseMessage explainResponse(ExplainRequestMessage explainRequestMessage) {
        ExplainResponseMessage response = new ExplainResponseMessage();
        String answerId = explainRequestMessage.getAnswerId();

        ConversationPersisted conversationPersisted = conversationService
                .getConversation(explainRequestMessage.getConversationId());
        if (conversationPersisted == null) {
            throw new IllegalArgumentException("No such conversation:" + explainRequestMessage.getConversationId());
        }
        response.setConversationId(explainRequestMessage.getConversationId());
        response.setAnswerId(answerId);
        response.setQueryMethods(new ArrayList<>());
        if (answerId == null) {
            return response;
        }

        try {
            // Finds the exchange that contains a message with this id. If there is none, the
            // NoSuchElementException becomes the IllegalArgumentException below. A question id
            // also matches, but no tool calls are stored under it, so the list stays empty.
            ConversationResponsePersisted conversationResponsePersisted = conversationPersisted
                    .getConversationResponses().stream()
                    .filter(crp -> crp.getMessages().stream().map(GptChatMessage::getId)
                            .collect(Collectors.toSet()).contains(answerId))
                    .findFirst().orElseThrow();
            logger.debug("TTYG explain: {}", answerId);
            List<ToolExecutionPersisted> toolExecutions = conversationResponsePersisted.getToolExecutions()
                    .get(answerId);
            if (toolExecutions != null) {
                // The agent config is looked up by the exchange's agent id for each tool call.
                List<ExplainMessage> explainMessages = toolExecutions.stream()
                        .map(toolExecution -> fromToolExecution(toolExecution,
                                agentService.getAgentConfig(conversationResponsePersisted.getAgentID())))
                        .toList();
                response.setQueryMethods(explainMessages);
            }
            logger.debug("TTYG explain: {}///{} => OK", answerId, explainRequestMessage.getConversationId());
            return response;
        } catch (NoSuchElementException nse) {
            throw new IllegalArgumentException("No such answer:" + answerId);
        }
    }

    /**
     * Finds the tool with this name in the agent config and parses the stored JSON arguments into
     * a map. From that map it gets the tool's raw and native query and the native query type, and
     * it reads any error output from the stored result.
     */
    private ExplainMessage fromToolExecution(ToolExecutionPersisted toolExecution, AgentConfig agentConfig) {
        String toolName = toolExecution.getRequestName();
        Tool tool = getToolForExplain(agentConfig, toolName);
        String errorOutput = getErrorOutput(toolExecution.getResult());
        Map<String, Object> parameters = JSONUtil.parseJSON(toolExecution.getRequestArguments());
        return new ExplainMessage(toolName, tool.getRawQuery(parameters), tool.getNativeQuery(parameters),
                tool.getType().getNativeQueryType(), errorOutput);
    }

    @Override
    public ConversationResponse exportChat(String id) {
        logger.debug("TTYG exportChat: {}", id);
        ConversationPersisted result = conversationService.getConversation(id);
        logger.debug("TTYG exportChat: {} => OK", id);
        return fromConversationPersisted(result);
    }

    @Override
    public AssistantsResponse createAgent(AssistantsRequest request) {
        // The connection is opened for the request's repository and closed when the method
        // returns.
        try (RepositoryConnection connection = getRepositoryConnection(request.getRepositoryId())) {
            logger.debug("TTYG createAgent: {} ({})", request.getName(), request.getRepositoryId());
            // Any id sent in the request is overwritten with a new random UUID before the config
            // is built.
            request.setId(UUID.randomUUID().toString());
            AgentConfig agentConfig = agentConfigFromRequest(request, connection, AgentConfig::new);
            agentService.createAgent(agentConfig, connection);
            logger.debug("TTYG createAgent: {} ({}) => {}", request.getName(), request.getRepositoryId(),
                    request.getId());
            return assistantsResponseFromAgentConfig(agentConfig);
        }
    }

    @Override
    public AssistantsResponse editAgent(AssistantsRequest request) {
        try (RepositoryConnection connection = getRepositoryConnection(request.getRepositoryId())) {
            logger.debug("TTYG editAgent {}: {} ({})", request.getId(), request.getName(), request.getRepositoryId());
            AgentConfig agentConfig = agentConfigFromRequest(request, connection, AgentConfig::new);
            agentService.updateAgent(agentConfig, connection);
            logger.debug("TTYG editAgent {}: {} ({}) => OK", request.getId(), request.getName(),
                    request.getRepositoryId());
            return assistantsResponseFromAgentConfig(agentConfig);
        }
    }

    @Override
    public void deleteAgent(String agentId) {
        logger.debug("TTYG deleteAgent {}", agentId);
        // Deletion goes through the replicating delete path of AgentService.
        agentService.deleteAgentWithReplication(agentId);
        logger.debug("TTYG deleteAgent {} => OK", agentId);
    }

    @Override
    public List<AssistantsResponse> getAllAgents() {
        logger.debug("TTYG getAgents");
        List<AssistantsResponse> agents = agentService.getAgentConfigs().stream()
                .map(this::assistantsResponseFromAgentConfig).toList();
        logger.debug("TTYG getAgents => OK");
        return agents;
    }

    @Override
    public AssistantsResponse getAgent(String agentId) {
        logger.debug("TTYG getAgent: {}", agentId);
        AssistantsResponse assistantsResponse = assistantsResponseFromAgentConfig(agentService.getAgentConfig(agentId));
        logger.debug("TTYG getAgent: {} => OK", agentId);
        return assistantsResponse;
    }

    @Override
    public AgentConfig getAgentConfig(String agentId) {
        return agentService.getAgentConfig(agentId);
    }

    @Override
    public String getAgentRepositoryId(String agentId) {
        // Reads the repository id from the agent's stored config.
        return agentService.getAgentConfig(agentId).getRepositoryId();
    }

    @Override
    public AgentInstructions explainAgentInstructions(AssistantsRequest request) {
        try (RepositoryConnection connection = getRepositoryConnection(request.getRepositoryId())) {
            logger.debug("TTYG explainAgentInstructions {}: {} ({})", request.getId(), request.getName(),
                    request.getRepositoryId());
            AgentInstructions instructions = agentConfigFromRequest(request, connection, AgentConfig::new)
                    .toAgentInstructions(connection);
            logger.debug("TTYG explainAgentInstructions {}: {} ({}) => OK", request.getId(), request.getName(),
                    request.getRepositoryId());
            return instructions;
        }
    }
}
