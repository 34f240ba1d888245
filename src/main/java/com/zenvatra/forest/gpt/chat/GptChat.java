/*
 * Base class for chat backends that answer questions with an agent, where an agent's configuration
 * names a repository and a set of enabled tools. A chat call checks the token quota, loads the
 * agent configuration and refreshes its repository fingerprint if the data changed, then hands off
 * to the subclass's getConversationResponse. A tool call by name opens a connection to the agent's
 * repository and may register the thread's query track record so cancelChat can abort it. It then
 * resolves the tool and turns tool failures into text for the model. threadIdToTrackRecord is
 * shared by registerCompletionsQueryTool, the cleanup in callTool and cancelChat, and agent
 * requests and configurations are converted in both directions here.
 */
package com.zenvatra.forest.gpt.chat;

import com.google.common.annotations.VisibleForTesting;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.gpt.conversations.CancelResponse;
import com.zenvatra.forest.gpt.conversations.ConversationResponse;
import com.zenvatra.forest.gpt.model.AssistantsInstructions;
import com.zenvatra.forest.gpt.model.AssistantsRequest;
import com.zenvatra.forest.gpt.model.AssistantsRequestDefaultValues;
import com.zenvatra.forest.gpt.model.AssistantsResponse;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.AgentInstructions;
import com.zenvatra.forest.gpt.ttyg.JSONUtil;
import com.zenvatra.forest.gpt.ttyg.RDFUtil;
import com.zenvatra.forest.gpt.ttyg.ToolCallContext;
import com.zenvatra.forest.gpt.ttyg.exceptions.ToolConfigException;
import com.zenvatra.forest.gpt.ttyg.tools.NowTool;
import com.zenvatra.forest.gpt.ttyg.tools.SPARQLQueryTool;
import com.zenvatra.forest.gpt.ttyg.tools.Tool;
import com.zenvatra.forest.gpt.ttyg.tools.ToolResponse;
import com.zenvatra.forest.gpt.ttyg.tools.ToolType;
import com.zenvatra.forest.gpt.ttyg.transitional.ToolList;
import com.zenvatra.graphdb.configs.SystemConfig;
import com.zenvatra.graphdb.gpt.explain.ExplainRequestMessage;
import com.zenvatra.graphdb.gpt.explain.ExplainResponseMessage;
import com.zenvatra.graphdb.gpt.quota.GraphDBTokenQuotaManager;
import com.zenvatra.trree.RepositoryMonitorTrackRecordHelper;
import com.zenvatra.trree.RepositoryMonitorTrackRecordImpl;
import com.zenvatra.trree.monitorRepository.MonitorRepositoryConnection;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GptChat {
    public final static String CANCEL_CHAT_STATUS = "Request cancelled by the user.";
    public final static String FAILED_CHAT_STATUS = "Request failed due to an error.";
    public final static String EXPIRED_CHAT_STATUS = "Request expired before completion.";
    public final static String NO_CONVERSATION_TO_CANCEL = "There is no actively running chat to cancel.";
    public final static String CANCELLING_CHAT_STATUS = "Request in process of termination.";

    private static final Logger logger = LoggerFactory.getLogger(GptChat.class);
    private final SemanticDataManagement dataManagement;

    /**
     * Maps a chat thread id to the monitor track record of the query running for it; a concurrent
     * map so cancelChat and a tool call can add and remove entries from different threads.
     */
    protected Map<String, RepositoryMonitorTrackRecordImpl> threadIdToTrackRecord = new ConcurrentHashMap<>();
    /**
     * Cached pool: creates threads on demand and reuses idle ones.
     */
    public final ExecutorService cancellationExecutor = Executors.newCachedThreadPool();

    public GptChat(SemanticDataManagement dataManagement) {
        this.dataManagement = dataManagement;
    }

    public abstract ConversationResponse continueChat(
            String chatThreadId,
            String question,
            String agentId,
            Integer tzOffset
    );

    public abstract GptChatMessage createConversation();

    public abstract ConversationResponse renameConversation(String chatThreadId, String name);

    public abstract ConversationResponse getConversation(String chatThreadId);

    public abstract List<ConversationResponse> getConversations(
        Set<String> chatThreadIds,
        Consumer<String> onNonExistentConversation
    );

    public abstract ConversationResponse deleteConversation(String chatThreadId);

    /**
     * Removing before aborting means a concurrent cleanup in callTool finds nothing left; an
     * unknown or finished thread simply yields an empty CancelResponse, not an error.
     */
    public CancelResponse cancelChat(String chatThreadId) {
        RepositoryMonitorTrackRecordImpl trackRecord = threadIdToTrackRecord.remove(chatThreadId);
        if (trackRecord != null) {
            trackRecord.abort();
        }

        return new CancelResponse();
    }

    public abstract ExplainResponseMessage explainResponse(ExplainRequestMessage requestMessage);

    public abstract ConversationResponse exportChat(String chatThreadId);

    public abstract AssistantsResponse createAgent(AssistantsRequest agentDto);

    public abstract AssistantsResponse editAgent(AssistantsRequest agentDto);

    public abstract void deleteAgent(String agentId);

    public abstract List<AssistantsResponse> getAllAgents();

    public abstract AssistantsResponse getAgent(String agentId);

    public abstract AgentConfig getAgentConfig(String agentId);

    public abstract String getAgentRepositoryId(String agentId);

    public abstract AgentInstructions explainAgentInstructions(AssistantsRequest agentDto);

    protected abstract ConversationResponse getConversationResponse(
            String chatThreadId,
            String question,
            String agentId,
            Integer tzOffset,
            AgentConfig agentConfig
    );

    protected abstract void editAgentFingerprint(AgentConfig agentConfig, RepositoryConnection conn);

    /**
     * Throws if there is no current location; the caller owns the returned connection and must
     * close it, as callTool and applyRepositoryChanges do with try-with-resources.
     */
    public RepositoryConnection getRepositoryConnection(String repoId) {
        return dataManagement
            .getCurrentLocationOrThrow()
            .getRepository(repoId)
            .getRepository()
            .getConnection();
    }

    /**
     * Returns a new defaults object on every call, so getToolDefaultConfig, which calls it twice,
     * reads two separate instances.
     */
    public AssistantsRequestDefaultValues getDefaultAgent() {
        logger.debug("TTYG getDefaultAgent");
        AssistantsRequestDefaultValues assistantsRequestDefaultValues = new AssistantsRequestDefaultValues();
        logger.debug("TTYG getDefaultAgent => OK");
        return assistantsRequestDefaultValues;
    }

    public ConversationResponse chat(
            String chatThreadId,
            String question,
            String agentId,
            Integer tzOffset
    ) {
        // Quota is checked before any agent lookup or repository access, so an exhausted quota
        // fails before any work is done.
        GraphDBTokenQuotaManager.getInstance().validateQuotaOrThrow();

        logger.debug("TTYG chat {}///{}: {}", chatThreadId, agentId, question);
        AgentConfig agentConfig = getAgentConfig(agentId);
        // Runs before getConversationResponse so the response is built from a configuration whose
        // fingerprint matches the current repository data.
        applyRepositoryChanges(agentConfig);
        ConversationResponse conversationResponse = getConversationResponse(
            chatThreadId, question, agentId, tzOffset, agentConfig
        );
        logger.debug("TTYG chat {}///{} OK: {}", chatThreadId, agentId, question);

        return conversationResponse;
    }

    /**
     * With a null threadId the call still runs but registers no track record, so cancelChat cannot
     * abort it.
     */
    public String callTool(
            String functionName,
            String functionArgsJSON,
            AgentConfig agentConfig,
            Integer tzOffset,
            @Nullable String threadId
    ) {
        try (
            RepositoryConnection conn = getRepositoryConnection(agentConfig.getRepositoryId())
        ) {
            if (threadId != null) {
                registerCompletionsQueryTool(conn, threadId);
            }
            return callTool(
                lookupTool(agentConfig, functionName),
                functionArgsJSON,
                tzOffset,
                conn
            );
        } finally {
            // Removes the mapping whether the call returns or throws, so a later cancelChat for
            // this thread does not abort a track record of a finished call.
            if (threadId != null) {
                threadIdToTrackRecord.remove(threadId);
            }
        }
    }

    /**
     * ToolConfigException and other runtime exceptions are returned as text rather than thrown;
     * the "Error" and "Fatal" prefixes are what getErrorOutput recognises.
     */
    public String callTool(
            Tool tool,
            String functionArgsJSON,
            Integer tzOffset,
            RepositoryConnection conn
    ) {
        String output;
        try {
            String functionName = tool.getType().getToolName();
            logger.debug("TTYG callTool: {}\n{}", functionName, functionArgsJSON);
            Map<String, Object> parameters = parseCallParametersJson(functionArgsJSON);
            // For the NOW tool the model's arguments are discarded when the client sent an offset:
            // with tzOffset 120 the parameters become exactly {tzOffset=120}.
            if (tzOffset != null && tool.getType() == ToolType.NOW) {
                parameters = Map.of("tzOffset", tzOffset);
            }
            ToolCallContext toolCallContext = new ToolCallContext(conn);
            // Validation uses the same context as the call, so a tool whose configuration no
            // longer fits the repository fails before it runs.
            tool.validate(toolCallContext);
            final ToolResponse result = tool.call(parameters, toolCallContext);

            output = result.getOutput();
            logger.debug("TTYG callTool result: {} => {} characters", functionName, output.length());
        } catch (ToolConfigException e) {
            logger.error("TTYG callTool fatal config error (propagated to model without stacktrace)", e);
            output = "Fatal tool configuration error. Inform the user and do not retry. Details:\n\n" + e;
        } catch (RuntimeException e) {
            logger.warn("TTYG callTool error (propagated to model): {}", e.toString());
            output = "Error: " + e;
        }
        return output;
    }

    /**
     * If lookupTool throws IllegalArgumentException, falls back to the tool's default
     * configuration; that fallback itself throws IllegalArgumentException for a type with no
     * default.
     */
    protected Tool getToolForExplain(AgentConfig agentConfig, String functionName) {
        Tool result;
        try {
            result = lookupTool(agentConfig, functionName);
        } catch (IllegalArgumentException e) {
            result = getToolDefaultConfig(functionName);
        }
        return result;

    }

    /**
     * Returns the error text for a failed output and null for a successful one: "Error: x" comes
     * back unchanged, null becomes "Generic error", and "42 rows" gives null.
     */
    protected String getErrorOutput(String output) {
        if (output == null || output.startsWith("Error") || output.startsWith("Fatal")) {
            return StringUtils.defaultString(output, "Generic error");
        }
        return null;
    }

    @VisibleForTesting
    protected Tool lookupTool(AgentConfig agentConfig, String simpleFunctionName) {
        ToolType toolType = ToolType.extractToolType(simpleFunctionName);
        return agentConfig.getEnabledTool(toolType);
    }

    /**
     * Main default tools, then additional ones, then NOW are merged into one map; a later put
     * replaces an earlier entry of the same type.
     */
    private Tool getToolDefaultConfig(String simpleFunctionName) {
        AgentConfig.ToolMap allTools = getDefaultAgent().getAssistantExtractionMethods().toMap();
        allTools.putAll(getDefaultAgent().getAdditionalExtractionMethods().toMap());
        allTools.put(ToolType.NOW, NowTool.getInstance());
        ToolType toolType = ToolType.extractToolType(simpleFunctionName);
        Tool toolConfig = allTools.get(toolType);
        if (toolConfig == null) {
            throw new IllegalArgumentException("Unknown tool type: " + toolType);
        }
        return toolConfig;
    }

    protected Map<String, Object> parseCallParametersJson(String json) {

        return JSONUtil.parseJSON(preprocessJsonString(json));
    }

    /**
     * Every backtick becomes a double quote, including ones inside string values, e.g. {`query`:
     * `x`} becomes {"query": "x"} before JSON parsing.
     */
    protected String preprocessJsonString(String jsonString) {
        return jsonString.replaceAll("`", "\"");
    }

    /**
     * The supplier lets each subclass choose the concrete configuration type; the fingerprint is
     * read from the given connection at build time, and validate at the end may throw.
     */
    protected <T extends AgentConfig> T agentConfigFromRequest(
            AssistantsRequest agentDto,
            RepositoryConnection repositoryConnection,
            Supplier<T> constructor
    ) {
        T agentConfig = constructor.get();
        ToolCallContext toolCallContext = new ToolCallContext(repositoryConnection);
        agentConfig.setId(agentDto.getId());
        agentConfig.setName(agentDto.getName());
        agentConfig.setModel(agentDto.getModel());
        agentConfig.setInstallationId(SystemConfig.getInstallationId());
        agentConfig.setRepositoryId(agentDto.getRepositoryId());
        agentConfig.setFingerprint(toolCallContext.getRepositoryFingerprint());
        agentConfig.setTemperature(agentDto.getTemperature());
        agentConfig.setTopP(agentDto.getTopP());
        agentConfig.setContextSize(agentDto.getContextSize());

        AssistantsInstructions instructions = agentDto.getInstructions();
        // Without instructions, the base and user instructions keep whatever the constructor set.
        if (instructions != null) {
            agentConfig.setBaseInstruction(instructions.getSystemInstruction());
            agentConfig.setUserInstruction(instructions.getUserInstruction());
        }

        ToolList methods = agentDto.getAssistantExtractionMethods();
        ToolList additionalExtractionMethods = agentDto.getAdditionalExtractionMethods();
        // When both lists are null, tools are left as the constructor set them and NOW is not
        // added.
        if (methods != null || additionalExtractionMethods != null) {
            if (methods != null) {
                if (additionalExtractionMethods != null) {
                    // Appends into the request's own main list, so the request object is changed
                    // by this call.
                    methods.addAll(additionalExtractionMethods);
                }
            } else {
                methods = additionalExtractionMethods;
            }
            AgentConfig.ToolMap toolMap = methods.toMap();
            // The NOW tool is always added
            toolMap.put(ToolType.NOW, NowTool.getInstance());
            agentConfig.setTools(toolMap);
        }
        agentConfig.validate(toolCallContext);
        return agentConfig;
    }

    /**
     * Tools are split by type flags into main and additional lists, and hidden types appear in
     * neither.
     */
    protected AssistantsResponse assistantsResponseFromAgentConfig(AgentConfig agentConfig) {
        AssistantsResponse assistantsResponse = new AssistantsResponse();
        assistantsResponse.setId(agentConfig.getId());
        assistantsResponse.setName(agentConfig.getName());
        assistantsResponse.setModel(agentConfig.getModel());
        assistantsResponse.setTemperature(agentConfig.getTemperature());
        assistantsResponse.setTopP(agentConfig.getTopP());
        assistantsResponse.setContextSize(agentConfig.getContextSize());
        assistantsResponse.setRepositoryId(agentConfig.getRepositoryId());
        assistantsResponse.setInstructions(new AssistantsInstructions(agentConfig.getBaseInstruction(), agentConfig.getUserInstruction()));
        ToolList toolList = new ToolList();
        agentConfig.getTools().forEach((name, config) -> {
            if (!name.isHiddenTool() && name.isMainTool()) {
                toolList.add(config);
            }
        });
        assistantsResponse.setAssistantExtractionMethods(toolList);
        ToolList additionalToolList = new ToolList();
        agentConfig.getTools().forEach((name, config) -> {
            if (!name.isHiddenTool() && !name.isMainTool()) {
                additionalToolList.add(config);
            }
        });
        assistantsResponse.setAdditionalExtractionMethods(additionalToolList);
        // Compatibility is derived only from the stored configuration version.
        assistantsResponse.setCompatibility(AssistantsResponse.AgentCompatibility.fromVersion(agentConfig.getVersion()));
        return assistantsResponse;
    }

    /**
     * The fingerprint is updated and persisted only when an enabled SPARQL query tool exists;
     * otherwise the stored value stays different and the same comparison repeats on the next chat.
     */
    public void applyRepositoryChanges(AgentConfig agentConfig) {
        try (RepositoryConnection repositoryConnection = getRepositoryConnection(agentConfig.getRepositoryId())) {
            String currentFingerprint = RDFUtil.getRepositoryFingerprint(repositoryConnection);
            if (!currentFingerprint.equals(agentConfig.getFingerprint())) {
                // Casts whatever is stored under SPARQL_QUERY to SPARQLQueryTool; a missing entry
                // gives null and is skipped.
                SPARQLQueryTool queryTool = (SPARQLQueryTool) agentConfig.getTools().get(ToolType.SPARQL_QUERY);
                if (queryTool != null && queryTool.isEnabled()) {
                    logger.info("Updating agent's instructions because the data in the repository changed: {}", agentConfig.getName());
                    agentConfig.setFingerprint(currentFingerprint);
                    editAgentFingerprint(agentConfig, repositoryConnection);
                }
            }
        }
    }

    /**
     * Only a MonitorRepositoryConnection gets a track record; for any other connection nothing is
     * registered and cancelChat later finds nothing to abort.
     */
    public void registerCompletionsQueryTool(RepositoryConnection conn, String chatThreadId) {
        if (conn instanceof MonitorRepositoryConnection repositoryConnection) {
            RepositoryMonitorTrackRecordHelper trackRecordHelper = repositoryConnection
                .getSailConnectionImpl()
                .getTrackRecordHelper();
            RepositoryMonitorTrackRecordImpl trackRecord = trackRecordHelper.getTrackRecord();
            // Registers a callback on the helper that closes this track record.
            trackRecordHelper.registerTrackRecordQuery(() -> trackRecordHelper.closeTrackRecord(trackRecord));
            // Replaces any record already stored for the same thread.
            threadIdToTrackRecord.put(chatThreadId, trackRecord);
        }
    }
}
