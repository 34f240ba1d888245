package com.zenvatra.forest.gpt;

import com.azure.core.exception.ResourceNotFoundException;
import com.zenvatra.forest.core.Account;
import com.zenvatra.forest.core.AccountsService;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.gpt.chat.GptAssistantChat;
import com.zenvatra.forest.gpt.chat.GptChat;
import com.zenvatra.forest.gpt.chat.GptChatMessage;
import com.zenvatra.forest.gpt.chat.completions.GptChatInstanceHolder;
import com.zenvatra.forest.gpt.conversations.CancelResponse;
import com.zenvatra.forest.gpt.conversations.ConversationResponse;
import com.zenvatra.forest.gpt.migration.AssistantsMigrationService;
import com.zenvatra.forest.gpt.migration.ConversationMigrationService;
import com.zenvatra.forest.gpt.migration.MigrationMode;
import com.zenvatra.forest.gpt.model.AssistantsRequest;
import com.zenvatra.forest.gpt.model.AssistantsRequestDefaultValues;
import com.zenvatra.forest.gpt.model.AssistantsResponse;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.AgentInstructions;
import com.zenvatra.forest.gpt.ttyg.exceptions.NonExistentResourceRequested;
import com.zenvatra.forest.gpt.ttyg.tools.ToolType;
import com.zenvatra.forest.security.utils.SecurityUtils;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;
import com.zenvatra.graphdb.configs.LLMConfig;
import com.zenvatra.graphdb.configs.SystemConfig;
import com.zenvatra.graphdb.gpt.explain.ExplainRequestMessage;
import com.zenvatra.graphdb.gpt.explain.ExplainResponseMessage;
import com.zenvatra.trree.statistics.SystemStatisticsCollector;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.core.exception.SdkClientException;

/**
 * Service for managing GPT chat interactions and assistants.
 * <p>
 * This service provides a wrapper on {@link GptChat} considering multiple
 * LLM backend providers.
 */
@Service
public class GptChatService {
    /**
     * System property that selects the Assistants migration mode. It is upper-cased and matched
     * against the MigrationMode names.
     */
    public static final String TTYG_MIGRATION_MODE_PROPERTY = "graphdb.ttyg.migration.mode";
    public static final String TTYG_MIGRATION_MODE_DEFAULT = "copy";

    private final Logger LOGGER = LoggerFactory.getLogger(GptChatService.class);
    private AccountsService accountsService;
    private GptChatInstanceHolder gptChatInstanceHolder;

    @Autowired
    private SemanticDataManagement dataManagement;
    @Autowired
    private AssistantsMigrationService assistantsMigrationService;
    @Autowired
    private ConversationMigrationService conversationMigrationService;

    /**
     * Constructor for {@link GptChatService}.
     *
     * @param accountsService The accounts service.
     * @param chatDelegate    The instance holder for the {@link GptChat}.
     */
    @Autowired
    public GptChatService(AccountsService accountsService, GptChatInstanceHolder chatDelegate) {
        this.accountsService = accountsService;
        this.gptChatInstanceHolder = chatDelegate;
    }

    /**
     * Leaves both constructor-injected fields unset.
     */
    GptChatService() {
    }

    @PostConstruct
    public void init() {
        // Startup validation. Bad LLM settings throw here and stop bean creation, before any
        // migration runs.
        String api = Config.getProperty("graphdb.llm.api");
        String url = LLMConfig.getLLMUrl();

        try {
            // With no API configured, no provider checks run. An unset URL is likewise skipped.
            if (null != api) {
                checkApiRequiredProperties(api);
            }
            if (null != url) {
                // The URL is constructed only to check its syntax, and the object is discarded.
                new URL(url);
            }
        } catch (MalformedURLException e) {
            String message = String.format("'%s' is not a valid URL.", url);
            LOGGER.error(message);
            throw new IllegalArgumentException(message, e);
            // Let possible IllegalStateExceptions from checkApiRequiredProperties propagate
        } catch (IllegalStateException e) {
            // Logged and rethrown unchanged, so the startup error names the exact missing setting.
            LOGGER.error(e.getMessage());
            throw e;
        }

        // Handle migration of TTYG Assistants API data
        if (null != LLMConfig.getApiKeyOrNull() && !LLMConfig.isAzure()
                && (null == api || api.equalsIgnoreCase("openai-completions"))) {
            // Migration runs only for an OpenAI setup with an API key: not Azure, and either no
            // API set or "openai-completions".
            GptAssistantChat gptAssistantChat = new GptAssistantChat(dataManagement);
            // Conversations are migrated only when the agent migration returns true.
            if (assistantsMigrationService.migrate(gptAssistantChat, getMigrationMode())) {
                conversationMigrationService.migrate(gptAssistantChat);
            }
        }

        // Connect the TTYG statistics updater to the statistics collector
        SystemStatisticsCollector.getInstance().setTtygConversationsUpdater(this::setPersistentConversationsCount);
    }

    /**
     * The TTYG persistent state migration mode is in essence looked up from a property, but the value is validated and
     * translated to an enum value (with error messages if necessary).
     *
     * @return the mode to operate in
     */
    private MigrationMode getMigrationMode() {
        // Defaults to "copy", which becomes "COPY". An unknown value is logged and the
        // IllegalArgumentException is rethrown, which aborts init.
        String migrationMode = Config.getProperty(TTYG_MIGRATION_MODE_PROPERTY, TTYG_MIGRATION_MODE_DEFAULT);
        try {
            return MigrationMode.valueOf(migrationMode.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOGGER.error(
                    "Invalid configuration for property '{}': '{}' is not a valid migration mode.",
                    TTYG_MIGRATION_MODE_PROPERTY, migrationMode
            );
            throw e;
        }
    }

    /**
     * Checks the required properties based on the selected API type. Throws an `IllegalStateException`
     * if any required property is missing.
     */
    private void checkApiRequiredProperties(String api) {
        // The match is exact and case-sensitive. "Vertex" falls to the default branch, which
        // requires an API key.
        switch (api) {
            case "vertex":
                checkVertexRequiredProperties(api);
                break;
            case "bedrock":
                checkBedrockRequiredProperties(api);
                break;
            default:
                checkDefault(api);
                break;
        }
    }

    /**
     * Checks the required Vertex properties.
     * If any of the required properties are missing, throws an `IllegalStateException`.
     *
     * @param api The API type to check.
     */
    private void checkVertexRequiredProperties(String api) {
        // Checks stop at the first failure, so each startup reports only one problem.
        checkVertexProjectId();
        checkVertexLocation();
        checkVertexCredentialsFile();
        checkDefaultModel(api);
    }

    /**
     * Checks if the Vertex Project ID is set.
     * Throws an `IllegalStateException` if it is missing.
     */
    private void checkVertexProjectId() {
        if (LLMConfig.getVertexProjectId() == null) {
            throw new IllegalStateException(
                    "LLM configuration is missing required Vertex property: projectId");
        }
    }

    /**
     * Checks if the Vertex Location is set.
     * Throws an `IllegalStateException` if it is missing.
     */
    private void checkVertexLocation() {
        String location = LLMConfig.getVertexLocation();
        if (location == null) {
            throw new IllegalStateException(
                    "LLM configuration is missing required Vertex property: location");
        }
    }

    /**
     * Checks if the Vertex credentials file is properly configured and retrievable.
     * Throws an `IllegalStateException` if the file is missing or cannot be accessed.
     */
    private void checkVertexCredentialsFile() {
        try {
            // Called only to prove the credentials can be loaded. The result is discarded.
            LLMConfig.getVertexCredentials();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to retrieve credentials due to: " + e);
        }
    }

    /**
     * Checks if a default LLM model is provided for the specified API.
     * Throws an `IllegalStateException` if no default model is found.
     *
     * @param api The API type to check for a default model.
     */
    private void checkDefaultModel(String api) {
        // A null means no model is configured for this API, and startup is refused.
        if (SystemConfig.getDefaultLlmModel(api) == null) {
            throw new IllegalStateException(String.format(
                    "The configured %s API requires LLM model to be provided. " +
                            "Set the config property %s to configure LLM model.",
                    api, "graphdb.llm.model"));
        }
    }

    /**
     * Checks the required properties for Bedrock configuration.
     * If any of the required properties are missing, throws an `IllegalStateException`.
     *
     * @param api The API type to check.
     */
    private void checkBedrockRequiredProperties(String api) {
        checkCredentials();
        checkRegion();
        checkDefaultModel(api);
    }

    /**
     * Checks if the AWS credentials are properly configured and accessible.
     * Throws an `IllegalStateException` if the credentials cannot be retrieved.
     */
    private void checkCredentials() {
        try {
            // Resolving now makes the AWS credential lookup run at startup, so a failure shows
            // before the first request.
            LLMConfig.getAwsCredentialProvider().resolveCredentials();
        } catch (SdkClientException e) {
            throw new IllegalStateException("Failed to retrieve credentials due to: " + e);
        }
    }

    /**
     * Checks if the AWS region is properly configured and can be determined.
     * Throws an `IllegalStateException` if the region cannot be retrieved.
     */
    private void checkRegion() {
        try {
            // The return value is discarded. What matters is whether a region can be determined
            // without an SdkClientException.
            LLMConfig.getAwsRegion();
        } catch (SdkClientException e) {
            throw new IllegalStateException("Failed to retrieve region due to: " + e);
        }
    }

    /**
     * Default check for any API that is not explicitly handled.
     * If the API is not Vertex or Bedrock, this method checks if an API key and
     * a default model are provided.
     *
     * @param api The API type to check.
     */
    private void checkDefault(String api) {
        // Called for its throw when no key is configured. The returned key is unused.
        LLMConfig.getLLMApiKeyOrThrow();
        checkDefaultModel(api);
    }

    /**
     * Provides the instance of the GPT Chat.
     *
     * @return The GPT Chat instance.
     */
    public GptChat getGptChatInstance() {
        // Fetched from the holder on each call rather than kept in a field.
        return gptChatInstanceHolder.getGPTChatInstance();
    }

    /**
     * Interacts with the GPT chat to get a response based on the given question.
     *
     * @param conversationId The ID of the conversation.
     * @param question       The question to ask.
     * @param agentId        The ID of the agent to use.
     * @param tzOffset       The timezone offset.
     * @return The response as a {@code ConversationResponse}.
     */
    public ConversationResponse chat(String conversationId, String question, String agentId, Integer tzOffset) {
        return getGptChatInstance().chat(conversationId, question, agentId, tzOffset);
    }

    /**
     * Interacts with the GPT chat to get a response based on taking a new action in a conversation.
     *
     * @param conversationId The ID of the conversation.
     * @param runId          The ID of the agent run.
     * @param agentId        The ID of the agent to use.
     * @param tzOffset       The timezone offset.
     * @return The response as a {@code ConversationResponse}.
     */
    public ConversationResponse continueChat(String conversationId, String runId, String agentId, Integer tzOffset) {
        return getGptChatInstance().continueChat(conversationId, runId, agentId, tzOffset);
    }

    /**
     * Creates a new chat.
     *
     * @param agentId The ID of the agent to use.
     * @return A new {@code GptChatMessage}.
     */
    public GptChatMessage createConversation(String agentId) {
        // Read access to the agent's repository is required before a conversation exists. The new
        // id is then stored on the caller's account, which is the list getConversations works
        // from.
        SecurityUtils.checkRepositoryAccess(getGptChatInstance().getAgentConfig(agentId).getRepositoryId(), GraphDBRepositoryAccessChecker.AccessType.READ_REPO);
        GptChatMessage conversation = getGptChatInstance().createConversation();
        addChatIdToAccount(conversation.getConversationId());
        return conversation;
    }

    /**
     * Renames a chat with a new name.
     *
     * @param id   The ID of the chat.
     * @param name The new name.
     * @return The updated {@code ConversationResponse}.
     */
    public ConversationResponse renameConversation(String id, String name) {
        return getGptChatInstance().renameConversation(id, name);
    }

    /**
     * Retrieves a chat by its ID.
     *
     * @param id The ID of the chat.
     * @return The {@code ConversationResponse} for the chat.
     */
    public ConversationResponse getConversation(String id) {
        return getGptChatInstance().getConversation(id);
    }

    /**
     * Lists all chats for the authenticated user.
     *
     * @return A list of {@code ConversationResponse} objects.
     */
    public List<ConversationResponse> getConversations() {
        List<ConversationResponse> conversationResponseList = List.of();

        // Only ids stored on the caller's account are listed. A missing account or an empty id set
        // yields an empty immutable list.
        Account account = accountsService.getAccount(GraphDBHTTPContext.getAuthenticatedUser().getUsername());
        if (account != null) {
            Set<String> conversations = account.getGptThreads();
            if (conversations != null && !conversations.isEmpty()) {
                HashSet<String> deletedChatIds = new HashSet<>();
                // Ids the backend reports as gone are collected and then pruned from the account,
                // so they are not requested again.
                conversationResponseList = getGptChatInstance().getConversations(conversations, deletedChatIds::add);
                removeChatIdsFromAccount(deletedChatIds);
            }
        }

        return conversationResponseList;
    }

    /**
     * Deletes a chat by its ID.
     *
     * @param id The ID of the chat to delete.
     * @return The {@code ConversationResponse} indicating the deletion result.
     */
    public ConversationResponse deleteConversation(String id) {
        ConversationResponse response = getGptChatInstance().deleteConversation(id);
        // The account is updated only after the backend delete returns. If that call throws, the
        // id stays on the account.
        removeChatIdsFromAccount(Set.of(id));
        return response;
    }

    /**
     * Cancels a run by its ID.
     *
     * @param id The ID of the agent run to cancel.
     * @return The {@code CancelResponse} indicating the cancellation result.
     */
    public CancelResponse cancelRun(String id) {
        return getGptChatInstance().cancelChat(id);
    }

    /**
     * Explains the reasoning behind a given response by analyzing an incorrect query and a user question. The method
     * reviews the provided incorrect query, evaluates it against the user's question, and explains the flaw in the
     * query.
     *
     * @param explainRequestMessage the request message containing the user's question and the incorrect query
     * @return an {@code ExplainResponseMessage} containing the explanation of why the query is incorrect
     */
    public ExplainResponseMessage explainResponse(ExplainRequestMessage explainRequestMessage) {
        return getGptChatInstance().explainResponse(explainRequestMessage);
    }

    /**
     * Exports a chat conversation.
     *
     * @param id The ID of the chat to export.
     * @return The {@code ConversationResponse} containing the export data.
     */
    public ConversationResponse exportChat(String id) {
        return getGptChatInstance().exportChat(id);
    }

    /**
     * Generates a conversation name based on the given message.
     *
     * @param message The message to use for generating a name.
     * @return The generated conversation name.
     */
    public String generateConversationName(String message) {
        // Messages longer than 40 chars are cut to 40 and get "..." appended, so a 41-char message
        // becomes 43 chars. Exactly 40 chars is returned as is. A null message throws
        // NullPointerException.
        return message.length() > 40 ? message.substring(0, 40) + "..." : message;
    }

    /**
     * Creates a new assistant with the specified request.
     *
     * @param assistantsRequest The request containing assistant details.
     * @return The {@code AssistantsResponse} for the created assistant.
     */
    public AssistantsResponse createAgent(AssistantsRequest assistantsRequest) {
        // Creating an agent requires maintain rights on its target repository.
        SecurityUtils.checkRepositoryAccess(assistantsRequest.getRepositoryId(), GraphDBRepositoryAccessChecker.AccessType.MAINTAIN_REPO);
        return getGptChatInstance().createAgent(assistantsRequest);
    }

    /**
     * Edits an existing assistant.
     *
     * @param assistantsRequest The request containing updated assistant details.
     * @return The {@code AssistantsResponse} for the edited assistant.
     */
    public AssistantsResponse editAgent(AssistantsRequest assistantsRequest) {
        // Both the agent's current repository and the requested one are checked, so moving an
        // agent needs maintain rights on each.
        SecurityUtils.checkRepositoryAccess(getGptChatInstance().getAgentConfig(assistantsRequest.getId()).getRepositoryId(), GraphDBRepositoryAccessChecker.AccessType.MAINTAIN_REPO);
        SecurityUtils.checkRepositoryAccess(assistantsRequest.getRepositoryId(), GraphDBRepositoryAccessChecker.AccessType.MAINTAIN_REPO);
        return getGptChatInstance().editAgent(assistantsRequest);
    }

    /**
     * Explains an existing assistant's instructions.
     *
     * @param assistantsRequest The request containing updated assistant details.
     * @return The {@code AgentInstructions} for the assistant.
     */
    public AgentInstructions explainAgentInstructions(AssistantsRequest assistantsRequest) {
        SecurityUtils.checkRepositoryAccess(assistantsRequest.getRepositoryId(), GraphDBRepositoryAccessChecker.AccessType.MAINTAIN_REPO);
        return getGptChatInstance().explainAgentInstructions(assistantsRequest);
    }

    /**
     * Deletes an assistant by its ID.
     *
     * @param agentId The ID of the assistant to delete.
     */
    public void deleteAgent(String agentId) {
        // The repository is looked up from the stored agent before deleting, not taken from the
        // caller.
        SecurityUtils.checkRepositoryAccess(getGptChatInstance().getAgentRepositoryId(agentId), GraphDBRepositoryAccessChecker.AccessType.MAINTAIN_REPO);
        getGptChatInstance().deleteAgent(agentId);
    }

    /**
     * Lists all assistants.
     *
     * @return A list of {@code AssistantsResponse} objects.
     */
    public List<AssistantsResponse> getAllAgents() {
        return getGptChatInstance().getAllAgents();
    }

    /**
     * Retrieves an assistant by its ID.
     *
     * @param agentId The ID of the assistant.
     * @return The {@code AssistantsResponse} for the assistant.
     */
    public AssistantsResponse getAgent(String agentId) {
        return getGptChatInstance().getAgent(agentId);
    }

    /**
     * Retrieves the default values for an assistant.
     *
     * @return The default {@code AssistantsRequestDefaultValues} for the assistant.
     */
    public AssistantsRequestDefaultValues getDefaultAgent() {
        return getGptChatInstance().getDefaultAgent();
    }

    /**
     * Call an existing llm provider tool.
     *
     * @param agentId   The ID of the agent.
     * @param toolType  The type/call name of tool.
     * @param arguments The arguments for the tool.
     * @return The result of the tool execution.
     */
    public String callTool(String agentId, ToolType toolType, String arguments) {
        AgentConfig agentConfig = getGptChatInstance().getAgentConfig(agentId);

        // The two trailing arguments are passed as null for direct tool calls.
        return getGptChatInstance().callTool(toolType.getToolName(), arguments, agentConfig, null, null);
    }

    /**
     * Adds a chat ID to the authenticated user's account.
     *
     * @param addedId The chat ID to add.
     */
    private synchronized void addChatIdToAccount(String addedId) {
        String username = GraphDBHTTPContext.getAuthenticatedUser().getUsername();

        // clonePasswordless will not retrieve the password
        Account currAccount = this.accountsService.getAccountOrThrow(username).clonePasswordless();

        // Works on a passwordless copy that is written back whole. Synchronized keeps concurrent
        // add and remove calls on this service from overwriting each other's read-modify-write.
        Set<String> userChatIds = currAccount.getGptThreads();
        if (userChatIds == null) {
            // The account's first conversation starts a new set.
            currAccount.setGptThreads(Set.of(addedId));
        } else {
            userChatIds.add(addedId);
        }

        this.accountsService.editUserAccount(currAccount, false);
    }

    /**
     * Removes chat IDs from the authenticated user's account.
     *
     * @param deleteIds The set of chat IDs to remove.
     */
    private synchronized void removeChatIdsFromAccount(Set<String> deleteIds) {
        String username = GraphDBHTTPContext.getAuthenticatedUser().getUsername();

        // clonePasswordless will not retrieve the password
        Account currAccount = this.accountsService.getAccountOrThrow(username).clonePasswordless();

        Set<String> userChatIds = currAccount.getGptThreads();
        if (userChatIds != null) {
            // A copy is taken so the size check below can tell whether anything was removed. For
            // example, {a,b,c} minus {b,x} leaves 2 < 3, so the account is saved.
            Set<String> newUserChatIds = new HashSet<>(userChatIds);
            newUserChatIds.removeAll(deleteIds);

            // Save only if we actually removed something
            if (newUserChatIds.size() < userChatIds.size()) {
                currAccount.setGptThreads(newUserChatIds);
                this.accountsService.editUserAccount(currAccount, false);
            }
        }
    }

    /**
     * Retrieves the current number of all ttyg conversations that are currently persisted.
     *
     * @param ttygConversations the counter that receives the number of persisted conversations
     */
    void setPersistentConversationsCount(AtomicLong ttygConversations) {
        String api = Config.getProperty("graphdb.llm.api");
        // The count is taken only when an API key is set or the http1.1 completions API is chosen.
        // Otherwise the counter is left untouched.
        if (null != LLMConfig.getApiKeyOrNull() || "openai-completions-http1.1".equalsIgnoreCase(api)) {
            try {
                ttygConversations.set(getPersistedGptThreadsCount());
            } catch (ResourceNotFoundException | NonExistentResourceRequested e) {
                // Do nothing if no assistant parameter for statistics update is found!
            }
        }
    }

    /**
     * Retrieves the current number of all ttyg conversation threads that are persisted within the available user accounts.
     *
     * @return integer value of all persisted threads within the available accounts
     */
    int getPersistedGptThreadsCount() {
        // Sums the thread-id set sizes over all accounts, skipping null accounts and null sets.
        // Sets of 2 and 3 plus one null give 5. An id held by two accounts counts twice. A null or
        // empty account collection gives 0.
        Collection<Account> accounts = this.accountsService.getAll();

        if (null != accounts && !accounts.isEmpty()) {
            int threadsCount = 0;

            for (Account account : accounts) {
                if (account != null && account.getGptThreads() != null) {
                    threadsCount += account.getGptThreads().size();
                }
            }

            return threadsCount;
        }
        return 0;
    }
}
