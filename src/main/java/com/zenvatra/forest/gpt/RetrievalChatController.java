/*
 * REST controller mounted under /rest/ttyg that passes agent, tool and chat requests to the
 * injected GptChatService and turns results or failures into HTTP responses. Endpoints call the
 * service inside a try block, return its result with status 200, and send any RuntimeException to
 * handleException, which logs it and picks a status from the exception type. The question and
 * continue endpoints then call applyLastRunChangesIfNeeded, which may make two more service calls
 * to name a chat whose run has finished. The export endpoint builds a downloadable JSON or
 * plain-text file, using sanitizeFilename for the name and convertChatToPlainText for the text
 * body.
 */
package com.zenvatra.forest.gpt;

import com.azure.core.exception.AzureException;
import com.zenvatra.forest.gpt.chat.GptChatMessage;
import com.zenvatra.forest.gpt.conversations.CancelResponse;
import com.zenvatra.forest.gpt.conversations.ContinueChatRequest;
import com.zenvatra.forest.gpt.conversations.ConversationRequest;
import com.zenvatra.forest.gpt.conversations.ConversationResponse;
import com.zenvatra.forest.gpt.model.AssistantsRequest;
import com.zenvatra.forest.gpt.model.AssistantsRequestDefaultValues;
import com.zenvatra.forest.gpt.model.AssistantsResponse;
import com.zenvatra.forest.gpt.ttyg.AzureUtil;
import com.zenvatra.forest.gpt.ttyg.JSONUtil;
import com.zenvatra.forest.gpt.ttyg.exceptions.NonExistentResourceRequested;
import com.zenvatra.forest.gpt.ttyg.exceptions.TTYGException;
import com.zenvatra.forest.gpt.ttyg.tools.ToolType;
import com.zenvatra.graphdb.gpt.explain.ExplainRequestMessage;
import com.zenvatra.graphdb.gpt.explain.ExplainResponseMessage;
import com.zenvatra.trree.statistics.SystemStatisticsCollector;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.server.ResponseStatusException;

@Controller
@RequestMapping("/rest/ttyg")
@Tag(name = "Talk to Your Graph", description = "Talk to Your Graph low-level API")
public class RetrievalChatController {
    /**
     * Single service instance that every endpoint delegates to; the controller keeps no other
     * state between requests.
     */
    private final GptChatService chatService;
    private final Logger logger = LoggerFactory.getLogger(RetrievalChatController.class);

    /**
     * Package-visible prefix that handleException puts before the cause message when the server
     * cannot be reached.
     */
    static final String ERROR_UNABLE_TO_CONNECT = "Unable to connect to the server";

    /**
     * Name given to every chat created here; applyLastRunChangesIfNeeded treats this exact value,
     * or null, as a chat the user has not yet named.
     */
    private static final String DEFAULT_CONVERSATION_NAME = "New chat";

    @Autowired
    public RetrievalChatController(GptChatService gptChatService) {
        this.chatService = gptChatService;
    }

    @Hidden
    @Operation(summary = "Create an agent")
    @RequestMapping(value = "/agents", method = RequestMethod.POST)
    public ResponseEntity<?> createAgent(@RequestBody AssistantsRequest assistantsRequest) {
        AssistantsResponse response;
        try {
            response = chatService.createAgent(assistantsRequest);
        } catch (RuntimeException exception) {
            // The label passed here only appears in the error log, not in the response body.
            return handleException("Create agent", exception);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @Hidden
    @Operation(summary = "Edit an agent")
    @RequestMapping(value = "/agents", method = RequestMethod.PUT)
    public ResponseEntity<?> editAgent(@RequestBody AssistantsRequest assistantsRequest) {
        AssistantsResponse response;
        try {
            response = this.chatService.editAgent(assistantsRequest);
        } catch (RuntimeException exception) {
            // The agent id from the request body is added to the log label so failures can be
            // traced to one agent.
            return handleException("Edit agent" + " " + assistantsRequest.getId() , exception);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @Hidden
    @Operation(summary = "Delete an agent")
    @RequestMapping(value = "/agents/{agentId}", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteAgent(@PathVariable("agentId") String agentId) {
        try {
            this.chatService.deleteAgent(agentId);
        } catch (RuntimeException exception) {
            return handleException("Delete agent" + " " + agentId, exception);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @Hidden
    @Operation(summary = "List agents")
    @RequestMapping(value = "/agents", method = RequestMethod.GET)
    public ResponseEntity<?> listAgents() {
        try {
            List<AssistantsResponse> response = chatService.getAllAgents();
            return new ResponseEntity<>(response,HttpStatus.OK);
        } catch (RuntimeException exception) {
            return handleException("List agents", exception);
        }
    }

    @Hidden
    @Operation(summary = "Get an agent")
    @RequestMapping(value = "/agents/{agentId}", method = RequestMethod.GET)
    public ResponseEntity<?> getAgent(@PathVariable("agentId") String agentId) {
        AssistantsResponse response;
        try {
            response = chatService.getAgent(agentId);
        } catch (RuntimeException exception) {
            return handleException("Get agent" + " " + agentId, exception);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @Hidden
    @Operation(summary = "Get a default agent")
    @RequestMapping(value = "/agents/default", method = RequestMethod.GET)
    public ResponseEntity<?> getAgent() {
        AssistantsRequestDefaultValues response;
        try {
            response = chatService.getDefaultAgent();
        } catch (RuntimeException exception) {
            return handleException("Get default agent", exception);
        }
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @Hidden
    @Operation(summary = "Explain agent instructions")
    @RequestMapping(value = "/agents/explain", method = RequestMethod.POST)
    public ResponseEntity<?> agentInstructions(@RequestBody AssistantsRequest assistantsRequest) {
        try {
            return new ResponseEntity<>(chatService.explainAgentInstructions(assistantsRequest), HttpStatus.OK);
        } catch (RuntimeException exception) {
            return handleException("Explain agent" + " " + assistantsRequest.getId(), exception);
        }
    }

    /**
     * Takes and returns plain text, so the raw request body is passed unchanged to the service as
     * the tool's arguments string.
     */
    @Operation(summary = "Call agent query method/assistant tool")
    @RequestMapping(value = "/agents/{agentId}/{toolType}", method = RequestMethod.POST, consumes = MediaType.TEXT_PLAIN_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<?> callTool(@PathVariable String agentId, @PathVariable String toolType, @RequestBody String arguments) {
        try {
            ToolType toolTypeValue;
            // An unknown tool name is rethrown as NonExistentResourceRequested, so handleException
            // sees that type instead of the IllegalArgumentException, which it would answer with
            // 400.
            try {
                toolTypeValue = ToolType.fromString(toolType);
            } catch (IllegalArgumentException e) {
                throw new NonExistentResourceRequested("No such tool: " + toolType);
            }

            String response = this.chatService.callTool(agentId, toolTypeValue, arguments);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (RuntimeException exception) {
            return handleException("Call tool: " + toolType, exception);
        }
    }

    @Hidden
    @Operation(summary = "Create chat")
    @PostMapping("/chats")
    public ResponseEntity<?> createChat(@RequestBody ConversationRequest request) {
        String operation = "Create chat";
        try {
            GptChatMessage messageResponse = chatService.createConversation(request.getAgentId());
            // The service's name is overwritten with the default, so the first finished run is
            // later given a generated name by applyLastRunChangesIfNeeded.
            messageResponse.setName(DEFAULT_CONVERSATION_NAME);
            return new ResponseEntity<>(messageResponse, HttpStatus.OK);
        } catch (RuntimeException exception) {
            return handleException(operation, exception);
        }
    }

    @Hidden
    @Operation(summary = "Send message")
    @PostMapping("/chats/question")
    public ResponseEntity<?> chat(@RequestBody ConversationRequest request) {
        String operation = "Send message";
        try {
            // The counter is raised before any validation, so requests later rejected with 400 are
            // counted as well.
            SystemStatisticsCollector.getInstance().incrementTtygCalls();
            String id = request.getConversationId();
            if (id != null) {
                // With a conversation id present, an agent id and a non-blank question are also
                // required; a question of only spaces gives 400 without calling the service.
                if (request.getAgentId() == null || request.getQuestion() == null || request.getQuestion().isBlank()) {
                    return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
                }

                ConversationResponse answer = chatService.chat(id, request.getQuestion(), request.getAgentId(), request.getTzOffset());
                // Runs after the answer arrives so that a finished run can rename the chat before
                // the response is sent.
                applyLastRunChangesIfNeeded(answer);
                return new ResponseEntity<>(answer,HttpStatus.OK);
            }
        } catch (RuntimeException exception) {
            return handleException(operation, exception);
        }

        // Reached only when the request has no conversation id.
        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    @Hidden
    @Operation(summary = "Continue chat response")
    @RequestMapping(value = "/chats/continue", method = RequestMethod.POST)
    public ResponseEntity<?> continueChat(@RequestBody ContinueChatRequest request) {
        String conversationId = request.getConversationId();
        String runId = request.getRunId();
        try {
            // Both ids are needed to resume a run; if either is null the method falls through to
            // 400 without calling the service.
            if (conversationId != null && runId != null) {
                ConversationResponse answer = chatService.continueChat(conversationId, runId, request.getAgentId(), request.getTzOffset());
                applyLastRunChangesIfNeeded(answer);
                return new ResponseEntity<>(answer, HttpStatus.OK);
            }
        } catch (RuntimeException exception) {
            return handleException("Continue chat", exception);
        }
        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    @Hidden
    @Operation(summary = "Rename a chat")
    @RequestMapping(value = "/chats/{id}", method = RequestMethod.PUT)
    public ResponseEntity<?> updateConversation(@RequestBody ConversationRequest conversationRequest, @PathVariable String id) {
        try {
            // Only a null name is rejected; an empty string is passed on to the service as the new
            // name.
            if (conversationRequest.getName() != null) {
                ConversationResponse response = chatService.renameConversation(id, conversationRequest.getName());
                return new ResponseEntity<>(response, HttpStatus.OK);
            }
            return new ResponseEntity<>("Pass your new chat name.", HttpStatus.BAD_REQUEST);
        } catch (RuntimeException exception) {
            return handleException("Rename chat" + " " + id, exception);
        }
    }

    @Hidden
    @Operation(summary = "Get a chat")
    @RequestMapping(value = "/chats/{id}", method = RequestMethod.GET)
    public ResponseEntity<?> getConversation(@PathVariable String id) {
        try {
            ConversationResponse response = chatService.getConversation(id);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (RuntimeException exception) {
            return handleException("Get chat" + " " + id, exception);
        }
    }

    @Hidden
    @Operation(summary = "List chats")
    @RequestMapping(value = "/chats", method = RequestMethod.GET)
    public ResponseEntity<?> getConversations() {
        try {
            List<ConversationResponse> response = chatService.getConversations();
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (RuntimeException exception) {
            return handleException("List chats", exception);
        }
    }

    @Hidden
    @Operation(summary = "Delete a chat")
    @RequestMapping(value = "/chats/{id}", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteConversation(@PathVariable String id) {
        try {
            ConversationResponse response = chatService.deleteConversation(id);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (RuntimeException exception) {
            return handleException("Delete chat" + " " + id, exception);
        }
    }

    @Hidden
    @Operation(summary = "Cancel the current chat")
    @PostMapping("/chats/{id}/cancel")
    public ResponseEntity<?> cancelConversation(@PathVariable String id) {
        try {
            CancelResponse response = chatService.cancelRun(id);

            // A null result from the service is answered with 204 No Content and no body.
            if (response == null) {
                return ResponseEntity.noContent().build();
            }

            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (RuntimeException exception) {
            // Unlike the other endpoints, the log label here carries the exception's message.
            return handleException(String.format("Cancelling chat failed due to: %s", exception.getMessage()), exception);
        }
    }

    @Hidden
    @Operation(summary = "Explain response")
    @RequestMapping(value = "/chats/explain", method = RequestMethod.POST)
    public ResponseEntity<?> explainResponse(@RequestBody ExplainRequestMessage explainRequestMessage) {
        try {
            ExplainResponseMessage response = this.chatService.explainResponse(explainRequestMessage);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } catch (RuntimeException exception) {
            return handleException("Explain last response", exception);
        }
    }

    @Hidden
    @Operation(summary = "Export chat")
    @RequestMapping(value = "/chats/export/{id}", method = RequestMethod.GET)
    public ResponseEntity<?> exportChat(@PathVariable String id, HttpServletRequest request, HttpServletResponse response) {
        try {
            ConversationResponse conversationResponse = chatService.exportChat(id);

            // Get the Accept header to determine response format
            String acceptHeader = request.getHeader("Accept");

            // Strip the trailing ellipsis of a shortened chat name
            String chatName = Objects.toString(conversationResponse.getName(), "");
            // A name cut short with a trailing "..." loses those three dots, e.g. "Trip plan..."
            // becomes "Trip plan"; a null name becomes "", giving a base name of "_" plus the chat
            // id.
            if (chatName.endsWith("..."))
                chatName = chatName.substring(0, chatName.length() - 3);

            String baseFilename = chatName + "_" + conversationResponse.getId();

            String finalFilename;
            byte[] responseBody;
            if (acceptHeader != null && acceptHeader.contains(MediaType.APPLICATION_JSON_VALUE)) {
                // Return as JSON
                finalFilename = sanitizeFilename(baseFilename, "json");
                String jsonText = JSONUtil.prettyPrintJSON(conversationResponse);
                responseBody = jsonText.getBytes(StandardCharsets.UTF_8);
            } else {
                // Return as plain text (TXT)
                finalFilename = sanitizeFilename(baseFilename,"txt");
                String plainText = convertChatToPlainText(conversationResponse);
                responseBody = plainText.getBytes(StandardCharsets.UTF_8);
            }

            HttpHeaders headers = new HttpHeaders();
            // The body is always sent as an octet-stream attachment; only the file extension and
            // the content show which format was chosen.
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            headers.setContentDisposition(ContentDisposition.attachment()
                    .filename(finalFilename)
                    .build());

            return new ResponseEntity<>(responseBody, headers, HttpStatus.OK);
        } catch (RuntimeException exception) {
            return handleException("Export chat" + " " + id, exception);
        }
    }

    /**
     * Returns a filename with the given extension, removing ASCII control characters, replacing
     * path and shell-reserved characters and any non-printable-ASCII character with "_", then
     * trimming. For example "Résumé a/b" becomes "R_sum_ a_b" plus "." and the extension. A null,
     * blank or fully stripped name falls back to "chat_export" plus the current epoch
     * milliseconds. The name part is capped at 255 minus the extension length minus one, e.g. 250
     * characters for "json", and trimmed again after cutting, so it may end up shorter.
     */
    public static String sanitizeFilename(String input, String extension) {
        if (input == null || input.isBlank()) {
            input = "chat_export" + System.currentTimeMillis(); // Fallback name if input is empty
        }

        // Remove control characters
        String sanitized = input.replaceAll("[\\p{Cntrl}]", "");

        // Replace invalid characters with underscores
        sanitized = sanitized.replaceAll("[\\\\/:*?\"<>|]", "_");

        // Replace everything outside printable ASCII with underscores
        sanitized = sanitized.replaceAll("[^\\x20-\\x7E]", "_");

        // Trim spaces and ensure it's not empty
        sanitized = sanitized.trim();
        // Checked after trimming, since a name made only of spaces or control characters ends up
        // empty here.
        if (sanitized.isEmpty()) {
            sanitized = "chat_export" + System.currentTimeMillis();
        }

        // Ensure total length (filename + extension) does not exceed 255 characters
        int maxNameLength = 255 - extension.length() - 1; // -1 for the "."
        if (sanitized.length() > maxNameLength) {
            // The second trim removes spaces that the cut may have left at the end of the name.
            sanitized = sanitized.substring(0, maxNameLength).trim();
        }

        return sanitized + "." + extension;
    }


    /**
     * Writes a chat header with id, name and timestamp, then one block per message separated by
     * dashed lines. Messages whose id is null are skipped entirely. Null field values are written
     * as the text "null" by StringBuilder.append.
     */
    public String convertChatToPlainText(ConversationResponse chat) {
        StringBuilder plainText = new StringBuilder();

        // Chat-level information
        plainText.append("Chat ID: ").append(chat.getId()).append("\n");
        plainText.append("Name: ").append(chat.getName()).append("\n");
        plainText.append("Timestamp: ").append(chat.getTimestamp()).append("\n");
        plainText.append("Messages:\n");
        plainText.append("-------------------\n");

        // Messages within the chat
        List<GptChatMessage> messages = chat.getMessages();
        for (GptChatMessage message : messages) {
            // Only messages carrying an id are written; the others produce no lines at all.
            if (message.getId() != null) {
                plainText.append("Message ID: ").append(message.getId()).append("\n");
                plainText.append("Role: ").append(message.getRole()).append("\n");
                plainText.append("Agent ID: ").append(message.getAgentId()).append("\n");
                plainText.append("Timestamp: ").append(message.getTimestamp()).append("\n");
                plainText.append("Content: ").append(message.getMessage()).append("\n");
                plainText.append("-------------------\n");
            }
        }

        return plainText.toString();
    }

    /**
     * Renames the chat once the run is finished, using a name generated from the last message.
     * It only applies to chats with the default name "New chat" or without a name.
     */
    private void applyLastRunChangesIfNeeded(ConversationResponse answer) {
        // Skipping unfinished runs means a chat is named only once the continue requests have
        // produced the final answer.
        if (answer.getContinueRunId() != null) {
            // A continueRunId means a run has not been finished yet.
            return;
        }

        List<GptChatMessage> msgs = answer.getMessages();
        String name = answer.getName();
        // A chat the user has renamed to anything else is never overwritten here.
        boolean isDefaultName = name == null || DEFAULT_CONVERSATION_NAME.equals(name);

        if (!isDefaultName) {
            return; // only determine name for chat that have not been named yet
        }

        if (!msgs.isEmpty()) {
            // The name is generated from the text of the last message in the answer, i.e. the
            // newest one.
            String generatedName = chatService.generateConversationName(msgs.getLast().getMessage());
            // Setting the name on the returned answer as well as saving it lets the client see the
            // new name in this same response.
            answer.setName(generatedName);
            chatService.renameConversation(answer.getId(), generatedName);
        } else {
            // A chat with no messages is explicitly saved under the default name instead of a
            // generated one.
            chatService.renameConversation(answer.getId(), DEFAULT_CONVERSATION_NAME);
        }
    }

    /**
     * Logs the full exception together with the operation label, then maps it to a status and
     * returns the exception message as a plain-text body.
     */
    private ResponseEntity<String> handleException(String operation, Exception exception) {
        logger.error("TTYG error: {}", operation, exception);

        // Azure exceptions are converted first, so the type checks below apply to the converted
        // exception and not to the original Azure one.
        if (exception instanceof AzureException azureException) {
            exception = AzureUtil.mapAzureException(azureException);
        }

        if (exception instanceof TTYGException ttygException) {
            // Takes the status code from the exception itself.
            return ResponseEntity.status(ttygException.httpStatusCode()).body(exception.getMessage());
        } else if (exception instanceof IllegalArgumentException || exception instanceof MalformedQueryException) {
            // Bad arguments and SPARQL parse failures are treated as client errors.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(exception.getMessage());
        } else if (exception instanceof UncheckedIOException &&
                (exception.getCause() instanceof UnknownHostException || exception.getCause() instanceof ConnectException)) {
            // An UncheckedIOException whose cause is an unknown host or a refused connection is
            // answered with 500 and "Unable to connect to the server" followed by the cause
            // message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(String.join(" ", ERROR_UNABLE_TO_CONNECT, exception.getCause().getMessage()));
        } else if (exception instanceof ResponseStatusException responseStatusException) {
            // Uses the exception's reason as the body when it is non-empty, otherwise its full
            // message; the status comes from the exception.
            return ResponseEntity.status(responseStatusException.getStatusCode()).body(StringUtils.isNoneEmpty(responseStatusException.getReason()) ? responseStatusException.getReason() : responseStatusException.getMessage());
        } else if (exception instanceof AccessDeniedException) {
            // Access checks that fail in the service are reported as 403.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(exception.getMessage());
        }

        // Any other exception, including one without a message, becomes 500 with its message as
        // the body.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(exception.getMessage());
    }
}
