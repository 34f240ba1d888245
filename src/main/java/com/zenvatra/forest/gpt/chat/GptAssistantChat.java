/*
 * Serves chats and agents through one Assistants API client, which the constructor builds once and
 * shares with the assistants and conversation helper clients. A question creates a ChatRunner for
 * the thread and stores it in runners. The runner's next result becomes a ConversationResponse,
 * and its token usage is charged against the quota. continueChat takes the next result from the
 * stored runner, and the callback given to the runner removes it from the map. Agent operations
 * open a repository connection, build an AgentConfig from the request and pass it to the
 * assistants client.
 */
package com.zenvatra.forest.gpt.chat;

import com.azure.ai.openai.assistants.AssistantsClient;
import com.azure.ai.openai.assistants.AssistantsClientBuilder;
import com.azure.ai.openai.assistants.models.AssistantThread;
import com.azure.ai.openai.assistants.models.RunStep;
import com.azure.ai.openai.assistants.models.RunStepFunctionToolCall;
import com.azure.ai.openai.assistants.models.RunStepFunctionToolCallDetails;
import com.azure.ai.openai.assistants.models.RunStepToolCallDetails;
import com.azure.ai.openai.assistants.models.ThreadMessage;
import com.azure.core.credential.AzureKeyCredential;
import com.azure.core.credential.KeyCredential;
import com.azure.core.exception.ResourceNotFoundException;
import com.azure.core.http.HttpPipelineCallContext;
import com.azure.core.http.HttpPipelineNextPolicy;
import com.azure.core.http.HttpPipelineNextSyncPolicy;
import com.azure.core.http.HttpPipelinePosition;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;
import com.azure.core.http.policy.HttpPipelinePolicy;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.gpt.assistants.AssistantsGptClient;
import com.zenvatra.forest.gpt.conversations.CancelResponse;
import com.zenvatra.forest.gpt.conversations.ConversationGptClient;
import com.zenvatra.forest.gpt.conversations.ConversationResponse;
import com.zenvatra.forest.gpt.conversations.Usage;
import com.zenvatra.forest.gpt.model.AssistantsRequest;
import com.zenvatra.forest.gpt.model.AssistantsResponse;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.AgentInstructions;
import com.zenvatra.forest.gpt.ttyg.agent.config.AssistanceAgentConfig;
import com.zenvatra.forest.gpt.ttyg.exceptions.GenericClientException;
import com.zenvatra.forest.gpt.ttyg.exceptions.NonExistentResourceRequested;
import com.zenvatra.forest.gpt.ttyg.tools.Tool;
import com.zenvatra.graphdb.configs.LLMConfig;
import com.zenvatra.graphdb.gpt.explain.ExplainMessage;
import com.zenvatra.graphdb.gpt.explain.ExplainRequestMessage;
import com.zenvatra.graphdb.gpt.explain.ExplainResponseMessage;
import com.zenvatra.graphdb.gpt.quota.QuotaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * The Assistants API backend: agents are assistants, chats are threads and each question is a run
 * that a {@link ChatRunner} drives. A run that waits for tool outputs keeps its runner until the
 * chat is continued.
 */
public class GptAssistantChat extends GptChat {
    private static final Logger logger = LoggerFactory.getLogger(GptAssistantChat.class);

    /**
     * Package-private; besides feeding both helper clients, it is used directly here to delete
     * threads and to list run steps.
     */
    final AssistantsClient assistantsOpenAIClient;
    private final AssistantsGptClient assistantsGptClient;
    private final ConversationGptClient conversationGptClient;
    /**
     * Holds at most one runner per thread id, because a new question for the same thread replaces
     * the earlier entry. The map lives in memory, so a runner is only found on the instance that
     * started the run.
     */
    private final Map<String, ChatRunner> runners = new ConcurrentHashMap<>();

    public GptAssistantChat(SemanticDataManagement dataManagement) {
        super(dataManagement);
        // The key is required, while the URL may be null.
        String key = LLMConfig.getLLMApiKeyOrThrow();
        String url = LLMConfig.getLLMUrl();
        AssistantsClientBuilder builder = new AssistantsClientBuilder();
        // On Azure the configured URL is the endpoint; otherwise it is only used by the rewrite
        // policy below.
        if (LLMConfig.isAzure()) {
            builder.credential(new AzureKeyCredential(key)).endpoint(url);
        } else {
            // The client sends OpenAI requests to the OpenAI service only. Another OpenAI-compatible
            // service gets them by rewriting the URL after the key was added.
            builder.credential(new KeyCredential(key));
            // With no URL no policy is added, so requests keep the client's default OpenAI
            // address.
            if (url != null) {
                builder.addPolicy(new OpenAIUrlPolicy(url));
            }
        }
        // Built after all settings are in place; both helper clients wrap this same client.
        this.assistantsOpenAIClient = builder.buildClient();
        this.assistantsGptClient = new AssistantsGptClient(assistantsOpenAIClient);
        this.conversationGptClient = new ConversationGptClient(assistantsOpenAIClient);
    }

    /**
     * Sends the requests meant for the OpenAI service to the configured URL instead.
     */
    private record OpenAIUrlPolicy(String url) implements HttpPipelinePolicy {
        /**
         * The prefix the client puts before every OpenAI path; only request URLs that start with
         * it are rewritten.
         */
        private static final String OPENAI_URL = "https://api.openai.com/v1";

        /**
         * The asynchronous path rewrites before handing the request on, as processSync does for
         * the synchronous one.
         */
        @Override
        public Mono<HttpResponse> process(HttpPipelineCallContext context, HttpPipelineNextPolicy next) {
            rewrite(context.getHttpRequest());
            return next.process();
        }

        @Override
        public HttpResponse processSync(HttpPipelineCallContext context, HttpPipelineNextSyncPolicy next) {
            rewrite(context.getHttpRequest());
            return next.processSync();
        }

        private void rewrite(HttpRequest request) {
            String requestUrl = request.getUrl().toString();
            if (requestUrl.startsWith(OPENAI_URL)) {
                // The configured URL loses one trailing slash before the rest of the path is
                // appended. For example, a configured URL ending in "/v1/" followed by the
                // remainder "/threads/abc" gives ".../v1/threads/abc" with no double slash.
                request.setUrl(StringUtils.removeEnd(url, "/") + requestUrl.substring(OPENAI_URL.length()));
            }
        }

        /**
         * A per-retry policy runs on every attempt. A retried request already carries the
         * rewritten URL, which no longer starts with the prefix, so it is left as it is.
         */
        @Override
        public HttpPipelinePosition getPipelinePosition() {
            return HttpPipelinePosition.PER_RETRY;
        }
    }

    @Override
    protected ConversationResponse getConversationResponse(String threadId, String question, String agentId,
                                                           Integer tzOffset, AgentConfig agentConfig) {
        // Reading the chat first performs the ownership check and fails before any run starts.
        ConversationResponse response = conversationGptClient.getConversationWithoutMessages(threadId);
        // The callback removes whatever runner is stored for the thread; it ignores the run id it
        // receives.
        ChatRunner runner = new ChatRunner(this, threadId, question, agentConfig,
                runId -> runners.remove(threadId));
        // Stored before the first result is awaited, so a cancel that arrives while getNextResult
        // runs finds this runner.
        runners.put(threadId, runner);
        return toConversationResponse(response, runner.getNextResult(tzOffset));
    }

    @Override
    public ConversationResponse continueChat(String threadId, String runId, String agentId, Integer tzOffset) {
        ConversationResponse response = conversationGptClient.getConversationWithoutMessages(threadId);
        ChatRunner runner = runners.get(threadId);
        if (runner == null) {
            throw new GenericClientException("There is no run " + runId + " to continue in chat " + threadId);
        }
        return toConversationResponse(response, runner.getNextResult(tzOffset));
    }

    /**
     * Adds the run's messages to the chat, read with the ownership check before the run started.
     */
    private ConversationResponse toConversationResponse(ConversationResponse response, ChatRunner.ChatRunnerResult result) {
        // Quota is charged before the messages are added, so a failure while adding them still
        // counts the tokens.
        Usage usage = result.getUsage();
        QuotaUtils.consumeTokens(usage.getPromptTokens(), usage.getCompletionTokens());
        conversationGptClient.addConversationMessages(response, result.getMessages(), null);
        // Every message in the response gets the usage of this run, not a usage of its own.
        response.getMessages().forEach(message -> message.setUsage(usage));
        response.setUsage(usage);
        // Tells the caller which run to pass to continueChat.
        response.setContinueRunId(result.getContinueRunId());
        return response;
    }

    /**
     * Cancels the run, then aborts the query a tool of the chat runs. In this order the output of
     * the aborted tool call is refused by the cancelled run instead of completing it.
     */
    @Override
    public CancelResponse cancelChat(String threadId) {
        // A null id yields no runner instead of a map lookup, which ConcurrentHashMap rejects with
        // a NullPointerException.
        ChatRunner runner = threadId == null ? null : runners.get(threadId);
        try {
            return runner == null ? new CancelResponse(NO_CONVERSATION_TO_CANCEL) : runner.cancel();
        } finally {
            // In finally, so the superclass cancel runs after runner.cancel even when that throws.
            super.cancelChat(threadId);
        }
    }

    @Override
    public GptChatMessage createConversation() {
        AssistantThread thread = conversationGptClient.createConversation();
        GptChatMessage message = new GptChatMessage();
        // Only the thread id is set on the returned message.
        message.setConversationId(thread.getId());
        return message;
    }

    @Override
    public ConversationResponse renameConversation(String threadId, String name) {
        return conversationGptClient.renameConversation(threadId, name);
    }

    @Override
    public ConversationResponse getConversation(String threadId) {
        // Loads the chat with the ownership check and then adds all of its messages.
        return conversationGptClient.addAllConversationMessages(
                conversationGptClient.getConversationWithoutMessages(threadId), null);
    }

    /**
     * A chat of another owner or installation is not listed. One the service no longer has is
     * reported as not found.
     */
    @Override
    public List<ConversationResponse> getConversations(Set<String> threadIds, Consumer<String> onNonExistentConversation) {
        List<ConversationResponse> conversations = new ArrayList<>();
        // Each id is read on its own, so one bad chat does not stop the rest. Exceptions other
        // than the two caught here propagate and end the listing.
        for (String threadId : threadIds) {
            try {
                conversations.add(conversationGptClient.getConversationWithoutMessages(threadId));
            } catch (ResourceNotFoundException e) {
                onNonExistentConversation.accept(threadId);
            } catch (NonExistentResourceRequested e) {
                logger.debug("Chat not listed: {}", e.getMessage());
            }
        }
        return conversations;
    }

    @Override
    public ConversationResponse deleteConversation(String threadId) {
        // Reading first returns the chat as it was and deletes the thread only if reading
        // succeeds.
        ConversationResponse conversation = conversationGptClient.getConversationWithoutMessages(threadId);
        assistantsOpenAIClient.deleteThread(threadId);
        return conversation;
    }

    /**
     * Reads the tool calls of the run that wrote the answer.
     */
    @Override
    public ExplainResponseMessage explainResponse(ExplainRequestMessage requestMessage) {
        ExplainResponseMessage response = new ExplainResponseMessage();
        response.setConversationId(requestMessage.getConversationId());
        response.setAnswerId(requestMessage.getAnswerId());
        response.setQueryMethods(new ArrayList<>());
        // With no answer id the response has an empty list of query methods.
        if (requestMessage.getAnswerId() == null) {
            return response;
        }
        AssistantThread thread = conversationGptClient.getThreadWithSecurity(requestMessage.getConversationId());
        ThreadMessage answer = conversationGptClient.getMessage(thread, requestMessage.getAnswerId());
        // A message written outside a run has no run steps to read.
        if (answer.getRunId() == null) {
            return response;
        }
        AgentConfig agentConfig;
        try {
            agentConfig = assistantsGptClient.getAgentConfig(answer.getAssistantId());
        } catch (RuntimeException e) {
            // The agent may be gone; each tool then falls back to its default configuration.
            agentConfig = new AssistanceAgentConfig();
        }
        // Steps are read in the order the service lists them. Only function tool calls become
        // explain messages; other step kinds and tool call kinds are skipped.
        for (RunStep step : assistantsOpenAIClient.listRunSteps(thread.getId(), answer.getRunId()).getData()) {
            if (step.getStepDetails() instanceof RunStepToolCallDetails toolCallDetails) {
                for (var toolCall : toolCallDetails.getToolCalls()) {
                    if (toolCall instanceof RunStepFunctionToolCall functionCall) {
                        response.getQueryMethods().add(toExplainMessage(agentConfig, functionCall.getFunction()));
                    }
                }
            }
        }
        return response;
    }

    private ExplainMessage toExplainMessage(AgentConfig agentConfig, RunStepFunctionToolCallDetails function) {
        // The tool is chosen by the called function name within the agent's configuration. Its raw
        // and native queries are rebuilt from the arguments the model sent.
        Tool tool = getToolForExplain(agentConfig, function.getName());
        Map<String, Object> parameters = parseCallParametersJson(function.getArguments());
        return new ExplainMessage(function.getName(), tool.getRawQuery(parameters), tool.getNativeQuery(parameters),
                tool.getType().getNativeQueryType(), getErrorOutput(function.getOutput()));
    }

    @Override
    public ConversationResponse exportChat(String threadId) {
        // An export is the same chat that getConversation returns.
        return getConversation(threadId);
    }

    @Override
    public AssistantsResponse createAgent(AssistantsRequest agentDto) {
        // The connection is closed after the assistant is created. AssistanceAgentConfig::new
        // supplies the config type this backend fills.
        try (RepositoryConnection connection = getRepositoryConnection(agentDto.getRepositoryId())) {
            AgentConfig agentConfig = agentConfigFromRequest(agentDto, connection, AssistanceAgentConfig::new);
            return assistantsResponseFromAgentConfig(assistantsGptClient.createAssistant(agentConfig, connection));
        }
    }

    @Override
    public AssistantsResponse editAgent(AssistantsRequest agentDto) {
        // Same steps as createAgent, ending in an edit of the existing assistant.
        try (RepositoryConnection connection = getRepositoryConnection(agentDto.getRepositoryId())) {
            AgentConfig agentConfig = agentConfigFromRequest(agentDto, connection, AssistanceAgentConfig::new);
            return assistantsResponseFromAgentConfig(assistantsGptClient.editAssistant(agentConfig, connection));
        }
    }

    @Override
    public void deleteAgent(String agentId) {
        assistantsGptClient.deleteAssistant(agentId);
    }

    @Override
    public List<AssistantsResponse> getAllAgents() {
        return getAgentConfigs().stream().map(this::assistantsResponseFromAgentConfig).toList();
    }

    /**
     * The agents of this installation whose repository the user can read, newer-version ones too.
     */
    public List<AgentConfig> getAgentConfigs() {
        return assistantsGptClient.getAgents();
    }

    @Override
    public AssistantsResponse getAgent(String agentId) {
        return assistantsResponseFromAgentConfig(assistantsGptClient.getAgent(agentId));
    }

    @Override
    public AgentConfig getAgentConfig(String agentId) {
        return assistantsGptClient.getAgentConfig(agentId);
    }

    @Override
    public String getAgentRepositoryId(String agentId) {
        return assistantsGptClient.getAgentRepositoryId(agentId);
    }

    @Override
    public AgentInstructions explainAgentInstructions(AssistantsRequest agentDto) {
        try (RepositoryConnection connection = getRepositoryConnection(agentDto.getRepositoryId())) {
            AgentConfig agentConfig = agentConfigFromRequest(agentDto, connection, AssistanceAgentConfig::new);
            return assistantsGptClient.explainAgentInstructions(agentConfig, connection);
        }
    }

    @Override
    protected void editAgentFingerprint(AgentConfig agentConfig, RepositoryConnection conn) {
        // A changed fingerprint is carried into the assistant by rewriting its instructions.
        assistantsGptClient.updateAssistantInstructions(agentConfig, conn);
    }

    /**
     * A chat with all its messages, whoever owns it; for the migration, which runs outside any
     * request.
     */
    public ConversationResponse getConversationWithAllMessages(String threadId) {
        // The false argument is what differs from getConversation; without it the owner check
        // would apply.
        return conversationGptClient.addAllConversationMessages(
                conversationGptClient.getConversationWithoutMessages(threadId, false), null);
    }
}
