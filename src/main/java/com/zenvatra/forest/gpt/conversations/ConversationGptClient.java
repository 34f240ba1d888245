/*
 * Maps assistant threads on the Azure OpenAI Assistants service to chat conversations that belong
 * to one GraphDB installation and one user. Threads are tagged with the installation id and
 * username when created, and getThreadWithSecurity checks those tags before a conversation is read
 * or renamed. A conversation is read in two steps: getConversationWithoutMessages fills its id,
 * name and timestamp, then addAllConversationMessages or addConversationMessages adds the
 * messages. Messages are merged with reply entries built from runs, then sorted. If the newest
 * message is later than the stored timestamp, that time is written back to the thread's metadata.
 */
package com.zenvatra.forest.gpt.conversations;

import com.azure.ai.openai.assistants.AssistantsClient;
import com.azure.ai.openai.assistants.models.AssistantThread;
import com.azure.ai.openai.assistants.models.AssistantThreadCreationOptions;
import com.azure.ai.openai.assistants.models.ListSortOrder;
import com.azure.ai.openai.assistants.models.MessageAttachment;
import com.azure.ai.openai.assistants.models.MessageContent;
import com.azure.ai.openai.assistants.models.MessageRole;
import com.azure.ai.openai.assistants.models.MessageTextAnnotation;
import com.azure.ai.openai.assistants.models.MessageTextContent;
import com.azure.ai.openai.assistants.models.PageableList;
import com.azure.ai.openai.assistants.models.RunCompletionUsage;
import com.azure.ai.openai.assistants.models.RunStatus;
import com.azure.ai.openai.assistants.models.ThreadMessage;
import com.azure.ai.openai.assistants.models.ThreadRun;
import com.azure.ai.openai.assistants.models.UpdateAssistantThreadOptions;
import com.zenvatra.forest.gpt.chat.GptChat;
import com.zenvatra.forest.gpt.chat.GptChatMessage;
import com.zenvatra.forest.gpt.chat.TerminalStatus;
import com.zenvatra.forest.gpt.ttyg.JSONUtil;
import com.zenvatra.forest.gpt.ttyg.exceptions.NonExistentResourceRequested;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.configs.SystemConfig;

import jakarta.annotation.Nullable;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the assistants client and a logger. The caller's installation and user
 * identity are read from SystemConfig and GraphDBHTTPContext on every call, so the instance can be
 * shared across requests.
 */
public class ConversationGptClient {

    /**
     * Name given to every thread at creation and kept until renameConversation replaces it.
     */
    public static final String NEW_CHAT_NAME = "New chat";
    public static final String METADATA_NAME = "name";
    /**
     * This key and METADATA_USERNAME are written once by createConversation and compared by
     * getThreadWithSecurity on every checked read.
     */
    public static final String METADATA_INSTALLATION_ID = "graphdb.installationId";
    public static final String METADATA_USERNAME = "graphdb.username";
    /**
     * Holds decimal epoch seconds; addConversationMessages writes it and
     * getConversationWithoutMessages prefers it over the thread's creation time.
     */
    public static final String METADATA_UPDATED_AT = "graphdb.updatedAt";
    /**
     * Read per message and parsed as JSON into Usage; this class never writes it.
     */
    public static final String METADATA_USAGE = "graphdb.usage";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    AssistantsClient assistantsOpenAIClient;

    public ConversationGptClient(AssistantsClient assistantsOpenAIClient) {
        this.assistantsOpenAIClient = assistantsOpenAIClient;
    }

    /**
     * Map.of rejects null values, so a null installation id or username throws
     * NullPointerException before any remote call is made.
     */
    public AssistantThread createConversation() {

        AssistantThreadCreationOptions options = new AssistantThreadCreationOptions();
        options.setMetadata(Map.of(
                METADATA_NAME, NEW_CHAT_NAME,
                METADATA_INSTALLATION_ID, SystemConfig.getInstallationId(),
                METADATA_USERNAME, GraphDBHTTPContext.getAuthenticatedUser().getUsername()
        ));
        return assistantsOpenAIClient.createThread(options);
    }

    /**
     * The ownership check inside getConversationWithoutMessages runs before the update, so a
     * thread from another installation or user is never renamed. The returned response carries the
     * new name without reading the thread again.
     */
    public ConversationResponse renameConversation(String conversationId, String name) {
        ConversationResponse conversation = getConversationWithoutMessages(conversationId);
        conversation.setName(name);
        assistantsOpenAIClient.updateThread(conversationId, new UpdateAssistantThreadOptions().setMetadata(Map.of(METADATA_NAME, name)));
        return conversation;
    }

    public ConversationResponse getConversationWithoutMessages(String threadId) {
        return getConversationWithoutMessages(threadId, true);
    }

    /**
     * Passing false skips the installation and user checks entirely, so only callers that have
     * already checked ownership should use it.
     */
    public ConversationResponse getConversationWithoutMessages(String threadId, boolean checkOwnership) {
        final AssistantThread thread = checkOwnership ? getThreadWithSecurity(threadId) : assistantsOpenAIClient.getThread(threadId);
        ConversationResponse response = new ConversationResponse();
        response.setId(thread.getId());
        response.setName(thread.getMetadata().get(METADATA_NAME));
        // Example: a thread created at epoch second 100 with updatedAt "250" reports 250, and with
        // updatedAt "abc" it reports 100.
        long timestamp = thread.getCreatedAt().toEpochSecond();
        // Set custom "graphdb.updatedAt" if it is a proper number, just ignore it otherwise
        String metadataTimestamp = thread.getMetadata().get(METADATA_UPDATED_AT);
        if (metadataTimestamp != null) {
            try {
                timestamp = Long.parseLong(metadataTimestamp);
            } catch (NumberFormatException ignored) {
                // keep the created timestamp
            }
        }
        response.setTimestamp(timestamp);
        return response;
    }

    /**
     * Both mismatches throw the same NonExistentResourceRequested type, so another user's or
     * installation's thread looks the same as a missing one.
     */
    public AssistantThread getThreadWithSecurity(String threadId) {
        final AssistantThread thread = assistantsOpenAIClient.getThread(threadId);
        Map<String, String> metadata = thread.getMetadata();

        if (!SystemConfig.matchesInstallationId(metadata.get(METADATA_INSTALLATION_ID))) {
            throw new NonExistentResourceRequested("Chat not matching this GraphDB instance");
        }

        // A thread without a username entry fails here too, because equals(null) is false.
        if (!GraphDBHTTPContext.getAuthenticatedUser().getUsername().equals(metadata.get(METADATA_USERNAME))) {
            // Extra check for the user name.
            throw new NonExistentResourceRequested("Chat not matching the requesting user");
        }

        return thread;
    }

    /**
     * The same limit, or null, is also passed to listRuns. Only the data of the single returned
     * page is used, with no further paging.
     */
    public ConversationResponse addAllConversationMessages(ConversationResponse conversation, @Nullable Integer limit) {
        // Messages come oldest first, which the neighbour check in populateMissingThreadMessagesWithRuns
        // relies on.
        PageableList<ThreadMessage> threadMessages = assistantsOpenAIClient.listMessages(conversation.getId(), limit, ListSortOrder.ASCENDING, null, null);
        return addConversationMessages(conversation, threadMessages.getData(), limit);
    }

    /**
     * The stored timestamp only moves forward. Example: conversation timestamp 100 and latest
     * message 150 sets 150 and writes "150"; a latest of 90, or -1, leaves both unchanged.
     */
    public ConversationResponse addConversationMessages(ConversationResponse conversation, List<ThreadMessage> threadMessages, @Nullable Integer limit) {
        long latestTimestamp = populateConversationMessages(conversation, threadMessages, limit);
        if (latestTimestamp != -1 && latestTimestamp > conversation.getTimestamp()) {
            conversation.setTimestamp(latestTimestamp);
            // Stored as a decimal epoch-second string, which is the form getConversationWithoutMessages
            // parses back.
            assistantsOpenAIClient.updateThread(conversation.getId(),
                    new UpdateAssistantThreadOptions().setMetadata(Map.of(METADATA_UPDATED_AT, Long.toString(latestTimestamp)))
            );
        }
        return conversation;
    }

    /**
     * Fills the conversation with messages built from threadMessages and from runs that have no assistant reply.
     *
     * @return Timestamp of the latest message with content in threadMessages, or -1 if there is none
     */
    private long populateConversationMessages(ConversationResponse conversation, List<ThreadMessage> threadMessages, @Nullable Integer limit) {
        // Only messages that reach the content branch update this, so status-replaced and empty
        // messages never move the conversation's timestamp.
        long latestTimestamp = -1;
        // The list starts with the run-based replies, and the converted thread messages are
        // appended to it before the single sort below.
        final List<GptChatMessage> messages = populateMissingThreadMessagesWithRuns(conversation.getId(), threadMessages, limit);

        for (ThreadMessage threadMessage : threadMessages) {
            final GptChatMessage messageResponse = new GptChatMessage();
            messageResponse.setAgentId(threadMessage.getAssistantId());
            messageResponse.setRole(threadMessage.getRole().toString());
            messageResponse.setConversationId(threadMessage.getThreadId());
            messageResponse.setTimestamp(threadMessage.getCreatedAt().toEpochSecond());
            messageResponse.setId(threadMessage.getId());
            messageResponse.setUsage(threadMessage.getMetadata().get(METADATA_USAGE) != null ?
                    JSONUtil.parseJSON(threadMessage.getMetadata().get(METADATA_USAGE), Usage.class) : null);
            // Each message that has a run id costs one extra getRun call. A cancelled, expired,
            // failed or cancelling run makes the message carry the status text instead of its own
            // content.
            if (threadMessage.getRunId() != null) {
                final ThreadRun threadRun = assistantsOpenAIClient.getRun(conversation.getId(), threadMessage.getRunId());
                if (setCustomMessageContentBasedOnStatus(messages, threadRun, messageResponse)) continue;
            }
            final List<MessageContent> contentList = threadMessage.getContent();
            // A message with no content is dropped from the result entirely, not added with an
            // empty text.
            if (contentList == null || contentList.isEmpty()) continue;
            long timestamp = threadMessage.getCreatedAt().toEpochSecond();
            if (timestamp > latestTimestamp) {
                latestTimestamp = timestamp;
            }
            // Only the first content item is shown; any further items are logged and ignored
            // below.
            MessageContent firstMessage = contentList.getFirst();
            if (firstMessage instanceof MessageTextContent messageTextContent) {
                messageResponse.setMessage(messageTextContent.getText().getValue());
                List<MessageTextAnnotation> annotationsList = messageTextContent.getText().getAnnotations();
                if (!annotationsList.isEmpty()) {
                    logger.warn("Message contains annotations in {}///{}, ignoring {} annotations",
                            threadMessage.getId(), threadMessage.getThreadId(), annotationsList.size());
                }
            } else {
                logger.warn("Unsupported message type in {}///{}: {}",
                        threadMessage.getId(), threadMessage.getThreadId(), firstMessage);
                messageResponse.setMessage("[Unsupported message type: " + firstMessage.getType() + "]");
            }
            if (contentList.size()>1) {
                logger.warn("More than one content item in {}///{}, ignoring {} remaining items",
                        threadMessage.getId(), threadMessage.getThreadId(), contentList.size() - 1);
            }
            List<MessageAttachment> attachementList = threadMessage.getAttachments();
            // The attachment list is used without a null check, so a null list would throw here.
            if (!attachementList.isEmpty()) {
                logger.warn("Message contains attachments in {}///{}, ignoring {} attachments",
                        threadMessage.getId(), threadMessage.getThreadId(), attachementList.size());
            }
            messages.add(messageResponse);
        }
        // Ties within the same epoch second are broken by reverse role order, so "user" sorts
        // before "assistant" and a question stays above a reply created in the same second.
        // Run-based replies from populateMissingThreadMessagesWithRuns are merged into this single
        // ordering too.
        messages.sort(Comparator.comparingLong(GptChatMessage::getTimestamp).thenComparing(GptChatMessage::getRole, Comparator.reverseOrder()));
        conversation.setMessages(messages);
        return latestTimestamp;
    }

    /**
     * Uses only the thread's id and performs no installation or user check of its own.
     */
    public ThreadMessage getMessage(AssistantThread thread, String messageId) {
        return assistantsOpenAIClient.getMessage(thread.getId(), messageId);
    }


    /**
     * If the list of messages contain a user message that does not have  an assistant message, then create a message reply with
     * the other information from the corresponding ThreadRun usage and content to show the user information (i.e. an error or a terminal status).
     *
     * @param id Thread id
     * @param threadMessages List of threadMessages that might lack some assistant replies.
     * @return A list of GptChatMessage replies built from the runs.
     */
    private List<GptChatMessage> populateMissingThreadMessagesWithRuns(String id, List<ThreadMessage> threadMessages, @Nullable Integer limit) {
        final List<GptChatMessage> messages = new ArrayList<>();
        // A null page yields an empty run list, so extractRunInfoInsteadOfMessage then finds no
        // run and adds nothing.
        final PageableList<ThreadRun> threadRunsPageableList = assistantsOpenAIClient.listRuns(id, limit, ListSortOrder.ASCENDING, null, null);
        final List<ThreadRun> threadRuns = threadRunsPageableList != null ? threadRunsPageableList.getData() : Collections.emptyList();

        // Example: roles [user, assistant, user, user] trigger run lookup for index 2, whose next
        // is a user, and index 3, which is last; index 0 is answered and skipped.
        for (int i = 0; i < threadMessages.size(); i++) {
            final ThreadMessage message = threadMessages.get(i);
            // Roles are compared by their string value, the same "user" and "assistant" values the
            // sort in populateConversationMessages relies on.
            if ("user".equals(message.getRole().getValue())) {
                if (i < threadMessages.size() - 1) {
                    // Not last — check the next
                    ThreadMessage nextMessage = threadMessages.get(i + 1);
                    if (!"assistant".equals(nextMessage.getRole().getValue())) {
                        extractRunInfoInsteadOfMessage(messages, threadRuns, message);
                    }
                } else if (i == threadMessages.size() - 1) {
                    // Last — always extract the run info
                    extractRunInfoInsteadOfMessage(messages, threadRuns, message);
                }
            }
        }
        return messages;
    }

    /**
     * Example: a message at second 10 with runs created at 8, 12 and 15 picks the run at 12. Two
     * unanswered user messages at 10 and 11 would both pick that same run and get one reply each.
     */
    private void extractRunInfoInsteadOfMessage(List<GptChatMessage> messages, List<ThreadRun> threadRuns, ThreadMessage message) {
        OffsetDateTime messageCreatedAt = message.getCreatedAt();
        ThreadRun firstAfter = null;
        GptChatMessage messageResponse = new GptChatMessage();

        for (ThreadRun threadRun : threadRuns) {
            OffsetDateTime runCreatedAt = threadRun.getCreatedAt();

            // Picks the earliest run created at or after the user message, equal times included.
            // If no run qualifies, firstAfter stays null and no reply is added.
            if ((runCreatedAt.isAfter(messageCreatedAt) || runCreatedAt.isEqual(messageCreatedAt))) {
                if (firstAfter == null || runCreatedAt.isBefore(firstAfter.getCreatedAt())) {
                    firstAfter = threadRun;
                }
            }
        }

        if (firstAfter != null) {
            // The reply takes the run's creation time, not the message's, so the sort places it
            // after the question it answers.
            messageResponse.setAgentId(firstAfter.getAssistantId());
            messageResponse.setRole(MessageRole.ASSISTANT.toString());
            messageResponse.setConversationId(firstAfter.getThreadId());
            messageResponse.setTimestamp(firstAfter.getCreatedAt().toEpochSecond());
            RunCompletionUsage runCompletionUsage = firstAfter.getUsage();
            Usage usage = new Usage();
            // When the run reports no usage, the reply still gets an empty Usage object rather
            // than null.
            if (runCompletionUsage != null) {
                usage = new Usage(runCompletionUsage.getCompletionTokens(), runCompletionUsage.getPromptTokens(), runCompletionUsage.getTotalTokens());
            }
            messageResponse.setUsage(usage);
        }


        // With no matching run this returns false and the null check below skips the add. For a
        // run in any other status, the reply is added with agent, role, timestamp and usage but no
        // message text.
        if (setCustomMessageContentBasedOnStatus(messages, firstAfter, messageResponse))
            return;

        if (firstAfter != null)
            messages.add(messageResponse);
    }

    /**
     * Only the four statuses cancelled, expired, failed and cancelling are handled. Each one sets
     * the matching GptChat text and TerminalStatus code, marks the message terminal, appends it to
     * messages and returns true. A null run or any other status leaves both arguments untouched
     * and returns false, so the caller decides what to add.
     */
    public boolean setCustomMessageContentBasedOnStatus(List<GptChatMessage> messages, ThreadRun threadRun, GptChatMessage messageResponse) {
        if (threadRun != null && (threadRun.getStatus() == RunStatus.CANCELLED)) {
            messageResponse.setMessage(GptChat.CANCEL_CHAT_STATUS);
            messageResponse.setTerminalState(true);
            messageResponse.setTerminalStatusCode(TerminalStatus.CANCELLED);
            messages.add(messageResponse);
            return true;
        } else if (threadRun != null && threadRun.getStatus() == RunStatus.EXPIRED) {
            messageResponse.setMessage(GptChat.EXPIRED_CHAT_STATUS);
            messageResponse.setTerminalState(true);
            messageResponse.setTerminalStatusCode(TerminalStatus.EXPIRED);
            messages.add(messageResponse);
            return true;
        } else if (threadRun != null && threadRun.getStatus() == RunStatus.FAILED) {
            messageResponse.setMessage(GptChat.FAILED_CHAT_STATUS);
            messageResponse.setTerminalState(true);
            messageResponse.setTerminalStatusCode(TerminalStatus.FAILED);
            messages.add(messageResponse);
            return true;
        } else if (threadRun != null && threadRun.getStatus() == RunStatus.CANCELLING) {
            messageResponse.setMessage(GptChat.CANCELLING_CHAT_STATUS);
            messageResponse.setTerminalState(true);
            messageResponse.setTerminalStatusCode(TerminalStatus.CANCELLING);
            messages.add(messageResponse);
            return true;
        }
        return false;
    }
}
