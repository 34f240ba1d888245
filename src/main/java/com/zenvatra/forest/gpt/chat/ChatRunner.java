package com.zenvatra.forest.gpt.chat;

import com.azure.ai.openai.assistants.models.AssistantStreamEvent;
import com.azure.ai.openai.assistants.models.CreateRunOptions;
import com.azure.ai.openai.assistants.models.MessageRole;
import com.azure.ai.openai.assistants.models.RequiredAction;
import com.azure.ai.openai.assistants.models.RequiredFunctionToolCall;
import com.azure.ai.openai.assistants.models.RequiredFunctionToolCallDetails;
import com.azure.ai.openai.assistants.models.RequiredToolCall;
import com.azure.ai.openai.assistants.models.RunCompletionUsage;
import com.azure.ai.openai.assistants.models.RunError;
import com.azure.ai.openai.assistants.models.RunStatus;
import com.azure.ai.openai.assistants.models.StreamMessageCreation;
import com.azure.ai.openai.assistants.models.StreamRequiredAction;
import com.azure.ai.openai.assistants.models.StreamThreadRunCreation;
import com.azure.ai.openai.assistants.models.StreamUpdate;
import com.azure.ai.openai.assistants.models.SubmitToolOutputsAction;
import com.azure.ai.openai.assistants.models.ThreadMessage;
import com.azure.ai.openai.assistants.models.ThreadMessageOptions;
import com.azure.ai.openai.assistants.models.ThreadRun;
import com.azure.ai.openai.assistants.models.ToolOutput;
import com.azure.core.exception.HttpResponseException;
import com.azure.core.util.IterableStream;
import com.zenvatra.forest.gpt.conversations.CancelResponse;
import com.zenvatra.forest.gpt.conversations.Usage;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.AzureUtil;
import com.zenvatra.forest.gpt.ttyg.exceptions.GenericServerException;
import com.zenvatra.forest.gpt.ttyg.exceptions.ToolConfigException;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates a streaming chat session, managing the lifecycle of an OpenAI
 * Assistants run: starting the run, handling tool calls, processing messages,
 * and cancelling the run if needed.
 */
class ChatRunner {

    private final Logger logger = LoggerFactory.getLogger(ChatRunner.class);
    private final GptAssistantChat chatClient;
    private final AgentConfig agentConfig;
    private final String threadId;
    private final Consumer<String> onFinalStream;
    private IterableStream<StreamUpdate> runStream;
    /**
     * Volatile because cancel() may read the id from a thread other than the one consuming the
     * stream.
     */
    private volatile String runId;
    static final String TIMEOUT_CANCEL_ERROR_MESSAGE = "Timeout waiting for chat to start.";
    public static final String INTERRUPTED_ERROR_MESSAGE = "Interrupted waiting for chat to start in conversation ";
    public static final String EXECUTION_ERROR_MESSAGE = "Execution exception during chat in conversation ";
    private static final String DEFAULT_RUN_ERROR_MESSAGE = "Sorry, something went wrong.";
    private static final String DEFAULT_RUN_ERROR_CODE = "server_error";
    /**
     * CANCELLED is in neither set. Callers check it on its own, and statuses outside both sets are
     * left to polling.
     */
    private static final Set<RunStatus> CANCELLABLE_STATUSES = Set.of(
            RunStatus.IN_PROGRESS,
            RunStatus.QUEUED,
            RunStatus.REQUIRES_ACTION
    );
    private static final Set<RunStatus> TERMINAL_STATUSES_NO_CANCEL = Set.of(
            RunStatus.COMPLETED,
            RunStatus.FAILED,
            RunStatus.EXPIRED
    );

    /**
     * Initializes the chat runner with the specified parameters.
     *
     * @param chatClient    the client managing the chat operations
     * @param threadId      the ID of the thread in which the run is executed
     * @param userMessage   the user's message to send to the assistant
     * @param agentConfig   configuration details for the assistant
     * @param onFinalStream callback invoked with the run ID once the final stream is reached
     */
    ChatRunner(GptAssistantChat chatClient,
               String threadId,
               String userMessage,
               AgentConfig agentConfig,
               Consumer<String> onFinalStream) {
        Objects.requireNonNull(chatClient);
        Objects.requireNonNull(threadId);
        Objects.requireNonNull(userMessage);
        Objects.requireNonNull(agentConfig);
        Objects.requireNonNull(onFinalStream);

        this.chatClient = chatClient;
        this.threadId = threadId;
        this.agentConfig = agentConfig;
        this.onFinalStream = onFinalStream;
        // The user message is added to the thread before the run starts, so the run sees it.
        chatClient.assistantsOpenAIClient.createMessage(threadId, new ThreadMessageOptions(MessageRole.USER, userMessage));
        this.runStream = chatClient.assistantsOpenAIClient.createRunStream(threadId, new CreateRunOptions(agentConfig.getId()));
    }

    /**
     * Retrieves the subsequent result from the run stream, which may include
     * newly generated messages and usage statistics.
     *
     * @param tzOffset the time zone offset associated with the current session
     * @return the result of processing the current run stream
     */
    ChatRunnerResult getNextResult(Integer tzOffset) {
        try {
            while (true) {
                ChatRunnerResult result = processRunStream(tzOffset);
                // Streams that produce no messages but have a follow-up are consumed one after
                // another. The loop returns when messages appear or when no follow-up exists. The
                // final-stream callback runs only in the second case.
                if (!result.getMessages().isEmpty() || result.getContinueRunId() == null) {
                    if (result.getContinueRunId() == null) {
                        onFinalStream();
                    }
                    return result;
                }
            }
        } catch (Throwable e) {
            // On any error the callback still runs, and then the run is cancelled as a best
            // effort. Failures during cancellation are dropped so that the original exception
            // reaches the caller.
            onFinalStream();
            try {
                cancelRunIfNecessary();
            } catch (Throwable ignored) {
            }
            throw e;
        }
    }

    /**
     * Processes the current stream of updates from the run and prepares
     * the results based on the updates received.
     *
     * @param tzOffset the time zone offset associated with the current session
     * @return the result of processing the stream
     */
    private ChatRunnerResult processRunStream(Integer tzOffset) {
        if (runStream == null) {
            throw new IllegalStateException("All streams have been consumed");
        }

        if (runId == null) {
            logger.debug("Run stream started");
        } else {
            logger.debug("Run stream continued: {}", runId);
        }

        List<ThreadMessage> messages = new ArrayList<>();
        Usage usage = new Usage();

        for (StreamUpdate update : runStream) {
            // The for loop already holds its own iterator, so clearing the field does not stop
            // this pass. It marks the stream as consumed, and only a requires-action event sets it
            // again. A non-null field after the loop therefore means a follow-up stream from
            // submitted tool outputs is waiting, and the next call reads it.
            runStream = null;
            AssistantStreamEvent kind = update.getKind();
            // Delta events arrive in large numbers and are left out of the debug log.
            if (!kind.equals(AssistantStreamEvent.THREAD_MESSAGE_DELTA) && !kind.equals(AssistantStreamEvent.THREAD_RUN_STEP_DELTA)) {
                logger.debug("Run event: {}", kind);
            }

            // The id is captured here and used later for continuation, the final-stream callback
            // and cancellation.
            if (kind.equals(AssistantStreamEvent.THREAD_RUN_CREATED)) {
                runId = ((StreamThreadRunCreation) update).getMessage().getId();
            } else if (kind.equals(AssistantStreamEvent.THREAD_MESSAGE_COMPLETED)) {
                ThreadMessage message = ((StreamMessageCreation) update).getMessage();
                messages.add(message);
            } else if (kind.equals(AssistantStreamEvent.THREAD_RUN_REQUIRES_ACTION)) {
                runStream = handleRequiredAction((StreamRequiredAction) update, tzOffset);
            } else if (kind.equals(AssistantStreamEvent.THREAD_RUN_COMPLETED)) {
                logger.debug("Run stream completed: {}", runId);
                processUsageTokens(update, usage);
            } else if (kind.equals(AssistantStreamEvent.THREAD_RUN_CANCELLED)) {
                processUsageTokens(update, usage);
                // On cancellation, messages already completed in this pass are discarded, and the
                // stream is not read any further.
                messages.clear();
                break;
            } else if (kind.equals(AssistantStreamEvent.THREAD_RUN_FAILED) || kind.equals(AssistantStreamEvent.THREAD_RUN_EXPIRED)) {
                processUsageTokens(update, usage);
                // This call always throws, so a failed or expired run ends the current pass with
                // an exception.
                handleFailedRun(update);
            }
        }

        if (messages.isEmpty()) {
            logger.debug("Chat run stream did not create any messages");
        }
        // A continuation id is returned only when tool outputs were submitted and a new stream
        // exists. Otherwise it is null, which tells getNextResult that this was the last stream.
        String continueRunId = runStream != null ? runId : null;

        return new ChatRunnerResult(messages, continueRunId, usage);
    }

    /**
     * Handles the required action specified by a stream update, which may involve
     * invoking tools or triggering additional actions.
     *
     * @param actionUpdate the stream update indicating a required action
     * @param tzOffset     the time zone offset associated with the session
     * @return a new instance of {@link IterableStream<StreamUpdate>} if a tool output is submitted,
     *         or null if the run was cancelled meanwhile
     * @throws GenericServerException if the required action class is unexpected
     */
    private IterableStream<StreamUpdate> handleRequiredAction(StreamRequiredAction actionUpdate, Integer tzOffset) {
        ThreadRun run = actionUpdate.getMessage();
        RequiredAction action = run.getRequiredAction();
        if (action instanceof SubmitToolOutputsAction submitToolOutputsAction) {
            List<ToolOutput> outputs = invokeAllTools(submitToolOutputsAction, agentConfig, tzOffset);
            try {
                return chatClient.assistantsOpenAIClient.submitToolOutputsToRunStream(threadId, run.getId(), outputs);
            } catch (HttpResponseException e) {
                String errorMessage = AzureUtil.getAzureErrorMessage(e);
                // The run can be cancelled while tools are running. A null return ends the pass
                // without a continuation instead of failing.
                if (errorMessage != null && errorMessage.contains("Runs in status \"cancelled\" do not accept tool outputs")) {
                    logger.warn("Run {} was cancelled while processing. Skipping tool output submission.", run.getId());
                    return null;
                }
                throw e;
            }
        } else {
            throw new GenericServerException("Unexpected required action class: " + action.getClass().getSimpleName());
        }
    }

    /**
     * Invokes all required tools associated with a submit tool outputs action
     * and returns their corresponding outputs.
     *
     * @param requiredAction the required action to invoke tools
     * @param agentConfig    the configuration for the agent
     * @param tzOffset       the time zone offset associated with the session
     * @return a list of tool outputs from the invoked tools
     */
    private List<ToolOutput> invokeAllTools(SubmitToolOutputsAction requiredAction, AgentConfig agentConfig, Integer tzOffset) {
        List<ToolOutput> toolOutputs = new ArrayList<>();
        for (RequiredToolCall toolCall : requiredAction.getSubmitToolOutputs().getToolCalls()) {
            toolOutputs.add(invokeTool(toolCall, agentConfig, tzOffset));
        }
        // Shortening works on the combined outputs of one submission and changes the list entries
        // in place.
        shortenToolOutputsIfNeeded(toolOutputs);
        return toolOutputs;
    }

    /**
     * Invokes a specific tool based on the provided tool call and returns
     * the resulting output.
     *
     * @param toolCall    the specific tool call to invoke
     * @param agentConfig the configuration for the agent
     * @param tzOffset    the time zone offset associated with the session
     * @return the output from the invoked tool
     * @throws ToolConfigException if the tool type is unsupported
     */
    private ToolOutput invokeTool(
            RequiredToolCall toolCall,
            AgentConfig agentConfig,
            Integer tzOffset
    ) {
        if (toolCall instanceof RequiredFunctionToolCall functionCall) {
            RequiredFunctionToolCallDetails function = functionCall.getFunction();
            String functionName = function.getName();
            String functionArgs = function.getArguments();
            String output = chatClient.callTool(functionName, functionArgs, agentConfig, tzOffset, threadId);
            // Each output is tied to its call id so the run can match results to calls.
            return new ToolOutput().setToolCallId(toolCall.getId()).setOutput(output);
        } else {
            throw new ToolConfigException(
                    "Unsupported tool type for call " + toolCall.getId() + ": "
                            + toolCall.getType()
            );
        }
    }

    /**
     * Triggers the final stream callback with the current run ID to indicate
     * that the run has completed.
     */
    private void onFinalStream() {
        // Before the run-created event no id exists, and the callback is skipped.
        if (runId != null) {
            onFinalStream.accept(runId);
        }
    }

    /**
     * Calculates the total size of all tool outputs and returns the total.
     *
     * @param toolOutputs a list of tool outputs to process
     * @return the total size of all outputs combined
     */
    long getToolOutputsSize(List<ToolOutput> toolOutputs) {
        AtomicLong totalSize = new AtomicLong(0L);
        toolOutputs.forEach(result -> totalSize.addAndGet(result.getOutput().length()));
        return totalSize.get();
    }

    /**
     * Reduces the size of a tool output entry by removing the last line.
     *
     * @param toolOutput the tool output entry to shorten
     * @return the shortened tool output entry
     */
    String shortenEntryOutput(String toolOutput) {
        List<String> lines = toolOutput.lines().collect(Collectors.toList());
        // String.lines splits on \n, \r and \r\n and drops a trailing line break, and the result
        // is joined with \n. A single-line output becomes "", and "a\r\nb\r\nc" becomes "a\nb".
        // Callers pass only outputs over 10000 chars, so there is always at least one line to
        // remove.
        return String.join("\n", lines.subList(0, lines.size() - 1));
    }

    /**
     * Ensures that the total size of tool outputs does not exceed a specified
     * limit by shortening entries if necessary.
     *
     * @param toolOutputs a list of tool outputs to check and potentially shorten
     */
    void shortenToolOutputsIfNeeded(List<ToolOutput> toolOutputs) {
        long totalSize = getToolOutputsSize(toolOutputs);
        // The limit is counted in UTF-16 chars (String.length) over all outputs of one submission.
        // A total of exactly 256000 is accepted.
        if (totalSize < 256000L) return;
        // Each pass removes one trailing line from every output longer than 10000 chars. For
        // example, three outputs of 100000 chars (300000 total) shrink by one line each per pass
        // until the total is at most 256000.
        while (totalSize > 256000L) {
            long prevSize = totalSize;
            for (ToolOutput toolOutput : toolOutputs) {
                long currentOutputLength = toolOutput.getOutput().length();
                // Outputs of 10000 chars or fewer are never shortened.
                if (currentOutputLength <= 10000L) continue;
                String shortenedEntryOutput = shortenEntryOutput(toolOutput.getOutput());
                toolOutput.setOutput(shortenedEntryOutput);
                totalSize = totalSize - currentOutputLength + shortenedEntryOutput.length();
            }
            // The loop stops when a pass makes no progress. For example, 30 outputs of 9000 chars
            // (270000 total) cannot be trimmed, so this throws.
            if (totalSize == prevSize) {
                throw new GenericServerException("Unable to shorten tool outputs to fit into limit");
            }
        }
    }

    /**
     * Processes the usage statistics from the stream update, updating the given
     * {@link Usage} instance with the relevant data.
     *
     * @param update the stream update containing usage data
     * @param usage  the Usage object to be updated with token counts
     */
    private void processUsageTokens(StreamUpdate update, Usage usage) {
        // Run-status events carry a ThreadRun and are read through this cast. The values are
        // overwritten, not added, so the last event with usage wins.
        RunCompletionUsage usageMessage = ((StreamThreadRunCreation) update)
                .getMessage().getUsage();
        if (usageMessage != null) {
            usage.setCompletionTokens(usageMessage.getCompletionTokens());
            usage.setPromptTokens(usageMessage.getPromptTokens());
            usage.setTotalTokens(usageMessage.getTotalTokens());
        }
    }

    /**
     * Handles scenarios where a run has failed, throwing an exception with error
     * details if applicable.
     *
     * @param update the stream update containing information about the failed run
     * @throws GenericServerException if the run has failed
     */
    private void handleFailedRun(StreamUpdate update) {
        ThreadRun run = ((StreamThreadRunCreation) update).getMessage();
        RunError runError = run.getLastError();
        throw new GenericServerException(String.format("Chat run failed: %s (%s)",
                runError != null ? runError.getMessage() : DEFAULT_RUN_ERROR_MESSAGE,
                runError != null ? runError.getCode() : DEFAULT_RUN_ERROR_CODE));
    }

    private void cancelRunIfNecessary() {
        // No run has been created yet, so there is nothing to cancel.
        if (runId == null) return;

        try {
            ThreadRun currentRun = chatClient.assistantsOpenAIClient.getRun(threadId, runId);
            if (currentRun != null && isCancellable(currentRun.getStatus())) {
                logger.warn("Cancelling run {} due to processing failure", runId);
                chatClient.assistantsOpenAIClient.cancelRun(threadId, runId);
            }
        } catch (Exception cancelException) {
            logger.error("Failed to cancel run {}: {}", runId, cancelException.getMessage());
        }
    }

    private boolean isCancellable(RunStatus status) {
        return status != null && CANCELLABLE_STATUSES.contains(status);
    }

    private boolean isTerminal(RunStatus status) {
        return status != null && TERMINAL_STATUSES_NO_CANCEL.contains(status);
    }

    /**
     * Cancels the current chat run and returns a response indicating the cancelation
     * status.
     *
     * @return a CancelResponse with the status of the cancellation
     */
    CancelResponse cancel() {
        logger.info("Attempting to cancel current chat run.");
        RunStatus runStatus = cancelRun(runId);
        if (runStatus == RunStatus.CANCELLED) {
            return new CancelResponse(runStatus, GptChat.CANCEL_CHAT_STATUS);
        } else if (runStatus == RunStatus.EXPIRED) {
            return new CancelResponse(runStatus, GptChat.EXPIRED_CHAT_STATUS);
        } else if (runStatus == RunStatus.FAILED) {
            return new CancelResponse(runStatus, GptChat.FAILED_CHAT_STATUS);
        } else {
            // Any other status is returned without a message. A null from cancelRun (run not
            // found, or polling ended on a non-final status) fails here.
            return new CancelResponse(Objects.requireNonNull(runStatus));
        }
    }

    /**
     * Attempts to cancel the run with the specified ID and waits for confirmation
     * of the cancellation, returning the final status of the run.
     *
     * @param runId the ID of the run to be cancelled
     * @return the final status of the run after cancellation
     */
    private synchronized RunStatus cancelRun(String runId) {
        // Both templates are shared with processRunStatus so that every exit logs the same
        // wording.
        String terminalStateMessage = "Run %s can not be cancelled as it is in a terminal state: %s";
        String successCancel = "Chat run %s was successfully cancelled.";

        ThreadRun threadRun = chatClient.assistantsOpenAIClient.getRun(threadId, runId);
        if (threadRun == null) {
            logger.warn("Run {} not found, possibly already removed.", runId);
            return null;
        }

        RunStatus finalStatus = threadRun.getStatus();
        // A run that has already finished or was cancelled is reported as-is, and no cancel
        // request is sent.
        if (processRunStatus(terminalStateMessage, successCancel, runId, finalStatus)) return finalStatus;

        // A cancel request is sent only for in-progress, queued or requires-action runs. Other
        // statuses go straight to polling.
        if (isCancellable(finalStatus)) {
            try {
                chatClient.assistantsOpenAIClient.cancelRun(threadId, runId);
            } catch (Exception e) {
                threadRun = chatClient.assistantsOpenAIClient.getRun(threadId, runId);
                finalStatus = threadRun.getStatus();
                if (isTerminal(finalStatus)) {
                    logger.info(String.format(terminalStateMessage, runId, finalStatus.getValue()));
                    return finalStatus;
                }
                if (finalStatus == RunStatus.CANCELLED) {
                    logger.info(String.format(successCancel, runId));
                    return finalStatus;
                }
                throw e;
            }
        }

        // The cancel request only starts cancellation, so the status is polled until it settles.
        finalStatus = pollForCancellation(runId);
        if (processRunStatus(terminalStateMessage, successCancel, runId, finalStatus)) return finalStatus;

        // Reached only when polling gave up on a status that is neither final nor cancelled.
        return null;
    }

    /**
     * Processes the final status of a run during the cancellation
     * process and logs appropriate messages.
     *
     * @param terminalStateMessage the message to log for terminal states
     * @param successCancel        the message to log on successful cancellation
     * @param runId                the ID of the run being processed
     * @param finalStatus          the final status of the run after cancellation attempt
     * @return true if the run is cancelled or in a terminal state, false otherwise
     */
    private boolean processRunStatus(String terminalStateMessage, String successCancel, String runId, RunStatus finalStatus) {
        // The status is treated as settled when it is terminal or cancelled. In those cases the
        // caller returns it without any further action.
        if (isTerminal(finalStatus)) {
            logger.info(String.format(terminalStateMessage, runId, finalStatus.getValue()));
            return true;
        } else if (finalStatus == RunStatus.CANCELLED) {
            logger.info(String.format(successCancel, runId));
            return true;
        }
        return false;
    }

    /**
     * Polls for the cancellation status of the specified run ID, ensuring
     * completion of the cancellation process.
     *
     * @param runId the ID of the run to poll for cancellation status
     * @return the RunStatus after polling completes
     */
    private RunStatus pollForCancellation(String runId) {
        return pollWithRetryPolicy(() -> {
            ThreadRun run = chatClient.assistantsOpenAIClient.getRun(threadId, runId);
            // A run that can no longer be found is reported as FAILED. That status is terminal, so
            // polling stops.
            if (run == null) return RunStatus.FAILED;
            return run.getStatus();
        }, runId);
    }

    /**
     * Continuously polls for a condition related to the run's status using a
     * retry policy until a successful condition is met or an error occurs.
     *
     * @param condition the condition to meet for stopping the polling
     * @param runId     the ID of the run being monitored
     * @return the final status of the run after successful completion or failure
     */
    private RunStatus pollWithRetryPolicy(Supplier<RunStatus> condition, String runId) {
        try {
            return Failsafe.with(retryPolicyRunStatus())
                    .onFailure(event -> {
                        // Restores the interrupt flag so that callers further up still see the
                        // interruption.
                        if (event.getException() instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                    })
                    .get(condition::get);
        } catch (Exception e) {
            // If polling itself fails, one more status read supplies the answer. A missing run is
            // again reported as FAILED.
            ThreadRun run = chatClient.assistantsOpenAIClient.getRun(threadId, runId);
            if (run == null) {
                logger.warn("waiting for run to be cancelled failed due to: {}", e.getMessage());
                return RunStatus.FAILED;
            }
            logger.warn("waiting for run {} to be cancelled failed due to: {}", runId, e.getMessage());
            return run.getStatus();
        }
    }

    /**
     * Defines a retry policy for the polling of run statuses during the cancellation
     * process, using exponential backoff.
     *
     * @return a RetryPolicy instance configured with the desired backoff strategy
     */
    private RetryPolicy<RunStatus> retryPolicyRunStatus() {
        // Any status other than cancelled or terminal, including null, causes another poll. The
        // delays are 1, 2, 4, 8, 16 seconds and then 30 seconds each time. With max retries of -1
        // there is no retry limit, so polling ends only when the status settles or an error is
        // raised.
        return RetryPolicy.<RunStatus>builder()
                .handleResultIf(status -> status != RunStatus.CANCELLED && !isTerminal(status))
                .withBackoff(1, 30, ChronoUnit.SECONDS, 2)
                .withMaxRetries(-1)
                .build();
    }

    /**
     * Holds the result of a chat runner session, encapsulating messages, continue
     * run identification, and usage statistics.
     */
    static class ChatRunnerResult {
        private final List<ThreadMessage> messages;
        private final String continueRunId;
        private final Usage usage;

        /**
         * Constructs a result from the given parameters.
         *
         * @param messages      a list of messages from the run
         * @param continueRunId the ID for continuing the run, if applicable
         * @param usage         the usage statistics for token consumption
         */
        ChatRunnerResult(List<ThreadMessage> messages, String continueRunId, Usage usage) {
            this.messages = messages;
            this.continueRunId = continueRunId;
            this.usage = usage;
        }

        List<ThreadMessage> getMessages() {
            return messages;
        }

        String getContinueRunId() {
            return continueRunId;
        }

        Usage getUsage() {
            return usage;
        }
    }
}
