/*
 * Wraps an Azure OpenAI AssistantsClient so that GraphDB agent configurations are stored, listed,
 * read, edited and deleted as assistants. Listing, reading, editing, deleting and explaining an
 * agent go through hasAssistantAccess. That check accepts an assistant only when its
 * "graphdb.ttyg" metadata holds a numeric version, the installation id matches this installation,
 * and the user can read the named repository. Outgoing settings become creation or update options
 * whose instructions are built from a repository connection. Assistants come back as
 * AssistanceAgentConfig objects through agentConfigFromAssistant. The activeOnly flag lets
 * use-oriented lookups reject agents from a newer version, while listing, deletion and repository
 * lookup still accept them.
 */
package com.zenvatra.forest.gpt.assistants;

import com.azure.ai.openai.assistants.AssistantsClient;
import com.azure.ai.openai.assistants.models.Assistant;
import com.azure.ai.openai.assistants.models.AssistantCreationOptions;
import com.azure.ai.openai.assistants.models.CreateToolResourcesOptions;
import com.azure.ai.openai.assistants.models.ListSortOrder;
import com.azure.ai.openai.assistants.models.PageableList;
import com.azure.ai.openai.assistants.models.ToolDefinition;
import com.azure.ai.openai.assistants.models.UpdateAssistantOptions;
import com.azure.ai.openai.assistants.models.UpdateToolResourcesOptions;
import com.google.common.annotations.VisibleForTesting;
import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.AgentInstructions;
import com.zenvatra.forest.gpt.ttyg.JSONUtil;
import com.zenvatra.forest.gpt.ttyg.agent.config.AssistanceAgentConfig;
import com.zenvatra.forest.gpt.ttyg.exceptions.GenericClientException;
import com.zenvatra.forest.gpt.ttyg.exceptions.NonExistentResourceRequested;
import com.zenvatra.graphdb.GraphDBHTTPContext;
import com.zenvatra.graphdb.GraphDBRepositoryAccessChecker;
import com.zenvatra.graphdb.configs.SystemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssistantsGptClient {

    public final Logger logger = LoggerFactory.getLogger(AssistantsGptClient.class);

    private final AssistantsClient assistantsClient;

    public AssistantsGptClient(AssistantsClient assistantsOpenAIClient) {
        this.assistantsClient = assistantsOpenAIClient;
    }

    /**
     * Sends only enabled tools, an empty description and empty tool resources. It returns a config
     * rebuilt from the service's response, so the id assigned by the service is what the caller
     * gets back.
     */
    public AgentConfig createAssistant(AgentConfig agentConfig, RepositoryConnection connection) {
        String instructions = agentConfig.toAssistantInstructions(connection);
        AssistantCreationOptions assistantCreationOptions =
                new AssistantCreationOptions(agentConfig.getModel())
                        .setName(agentConfig.getName())
                        .setDescription("")
                        .setInstructions(instructions)
                        .setTools(convertChatGptAgentsExtractionMethodsToAssistantTools(agentConfig))
                        .setToolResources(new CreateToolResourcesOptions())
                        .setTemperature(agentConfig.getTemperature())
                        .setTopP(agentConfig.getTopP())
                        .setMetadata(agentConfig.toMetadata());
        Assistant assistant = assistantsClient.createAssistant(assistantCreationOptions);
        return agentConfigFromAssistant(assistant);
    }

    /**
     * The active-only lookup runs first, so a missing, inaccessible or newer-version agent fails
     * before any update is sent. The update then sends the full set of fields again rather than
     * only the changed ones.
     */
    public AgentConfig editAssistant(AgentConfig agentConfig, RepositoryConnection connection) {
        getAssistantOrThrow(agentConfig.getId());
        String instructions = agentConfig.toAssistantInstructions(connection);
        UpdateAssistantOptions updateAssistantOptions = new UpdateAssistantOptions()
                .setModel(agentConfig.getModel())
                .setName(agentConfig.getName())
                .setDescription("")
                .setInstructions(instructions)
                .setTools(convertChatGptAgentsExtractionMethodsToAssistantTools(agentConfig))
                .setToolResources(new UpdateToolResourcesOptions())
                .setTemperature(agentConfig.getTemperature())
                .setTopP(agentConfig.getTopP())
                .setMetadata(agentConfig.toMetadata());
        Assistant assistant = assistantsClient.updateAssistant(agentConfig.getId(), updateAssistantOptions);
        return agentConfigFromAssistant(assistant);
    }

    public void deleteAssistant(String agentId) {
        // activeOnly is false so agents from a newer version can still be deleted, but
        // installation and repository access are still required.
        getAssistantOrThrow(agentId, false);
        assistantsClient.deleteAssistant(agentId);
    }

    private List<Assistant> getAssistants() {
        List<Assistant> response = new ArrayList<>();
        String after = null;
        PageableList<Assistant> allAssists;
        do {
            // Fetches pages of 100 in descending order, passing the last id of the previous page
            // as the cursor; for 250 assistants this makes three calls returning 100, 100 and 50.
            allAssists = assistantsClient.listAssistants(100, ListSortOrder.DESCENDING, after, null);
            response.addAll(allAssists.getData());
            after = allAssists.getLastId();
        } while (allAssists.isHasMore());
        return response;
    }

    public List<AgentConfig> getAgents() {
        // Uses activeOnly false, so newer-version agents appear in the list, while agents failing
        // the other checks are dropped without an error.
        return getAssistants().stream().filter(assistant -> hasAssistantAccess(assistant, false))
                       .map(this::agentConfigFromAssistant)
                       .collect(Collectors.toList());
    }

    public AgentConfig getAgentConfig(String agentId) {
        return agentConfigFromAssistant(getAssistantOrThrow(agentId));
    }

    public String getAgentRepositoryId(String agentId) {
        // Tolerates newer-version agents because only the repository id from metadata is needed.
        return agentConfigFromAssistant(getAssistantOrThrow(agentId, false)).getRepositoryId();
    }

    private Assistant getAssistantOrThrow(String agentId) {
        return getAssistantOrThrow(agentId, true);
    }

    private Assistant getAssistantOrThrow(String agentId, boolean activeOnly) {
        // Rejected before any remote call, so a blank id never reaches the service.
        if (agentId == null || agentId.isEmpty()) {
            throw new GenericClientException("Agent ID cannot be null or empty. It should be provided.");
        }
        Assistant assistant = assistantsClient.getAssistant(agentId);
        if (hasAssistantAccess(assistant, activeOnly)) {
            return assistant;
        }
        // An assistant that exists but fails the access checks is reported the same way as an
        // absent one.
        throw new NonExistentResourceRequested("Agent ID " + agentId + " not found.");
    }

    public AgentConfig getAgent(String agentId) {
        return agentConfigFromAssistant(getAssistantOrThrow(agentId));
    }

    public AgentInstructions explainAgentInstructions(AgentConfig agentConfig, RepositoryConnection connection) {
        // Requires a usable stored agent under the config's id, yet the instructions are built
        // from the config passed in, not from the stored assistant.
        getAssistantOrThrow(agentConfig.getId());
        return agentConfig.toAgentInstructions(connection);
    }

    private List<ToolDefinition> convertChatGptAgentsExtractionMethodsToAssistantTools(AgentConfig agentConfig) {
        List<ToolDefinition> tools = new ArrayList<>();
        // Map keys are ignored; each enabled tool contributes one function tool definition, and an
        // empty map yields an empty list.
        agentConfig.getTools()
                .entrySet()
                .stream()
                .filter(e -> e.getValue().isEnabled())
                .forEach(e -> tools.add(e.getValue().toFunctionToolDefinition()));
        return tools;
    }

    @VisibleForTesting
    AgentConfig agentConfigFromAssistant(Assistant assistant) {
        // Instructions, description and tools are not read back from the assistant; every other
        // field, such as the repository id, comes from metadata through setFromMetadata.
        AssistanceAgentConfig agentConfig = new AssistanceAgentConfig();
        agentConfig.setId(assistant.getId());
        agentConfig.setName(assistant.getName());
        agentConfig.setModel(assistant.getModel());
        agentConfig.setTemperature(assistant.getTemperature());
        agentConfig.setTopP(assistant.getTopP());
        agentConfig.setFromMetadata(assistant.getMetadata());
        return agentConfig;
    }

    private boolean hasAssistantAccess(Assistant assistant, boolean activeOnly) {
        try {
            String baseMetadataJson = assistant.getMetadata().get("graphdb.ttyg");
            // Assistants lacking this metadata key are not GraphDB agents and are skipped rather
            // than treated as errors.
            if (baseMetadataJson == null) {
                logger.debug("Skipped agent without GraphDB metadata: {}", assistant.getId());
                return false;
            }
            Map<String, Object> baseMetadata = JSONUtil.parseJSON(baseMetadataJson);
            Object version = baseMetadata.get("version");
            // A missing or non-numeric version also fails instanceof, so both cases are skipped.
            if (!(version instanceof Number)) {
                logger.debug("Skipped agent with wrong version {}: {}", assistant.getId(), version);
                return false;
            }
            // Agents created by a newer version may only be listed, not used
            if (((Number) version).intValue() > AgentConfig.CURRENT_VERSION && activeOnly) {
                // With activeOnly false, a newer version falls through to the installation and
                // repository checks instead of throwing.
                throw new GenericClientException("Agent version " + version + " is newer than this GraphDB's version.");
            }
            Object installationId = baseMetadata.get("installationId");
            // A non-string installationId makes this cast throw a ClassCastException, which the
            // RuntimeException handler below turns into false.
            if (!SystemConfig.matchesInstallationId((String) installationId)) {
                logger.debug("Skipped agent with wrong installationId {}: {}", assistant.getId(), installationId);
                return false;
            }
            Object repositoryId = baseMetadata.get("repositoryId");
            // The authenticated user needs read access to the repository named in the metadata;
            // write access is not checked here.
            if (GraphDBHTTPContext.getAuthenticatedUser()
                        .hasRepositoryAccess((String) repositoryId, GraphDBRepositoryAccessChecker.AccessType.READ_REPO)) {
                return true;
            }
            logger.debug("Skipped agent without access to repository {}: {}", assistant.getId(), repositoryId);
            return false;
        } catch (GenericClientException e) {
            // Rethrown so that the newer-version error reaches the caller instead of being
            // swallowed as a plain denial by the handler below.
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure, such as malformed metadata JSON, is logged and counted as
            // no access, so one bad assistant does not break listing.
            logger.error("Unable to check access to OpenAI Assistant", e);
            return false;
        }
    }

    /**
     * Changes only instructions and metadata, performs no access check and returns the raw
     * Assistant rather than an AgentConfig.
     */
    public Assistant updateAssistantInstructions(AgentConfig agentConfig, RepositoryConnection connection) {
        return assistantsClient.updateAssistant(agentConfig.getId(),
                new UpdateAssistantOptions().setInstructions(agentConfig.toAssistantInstructions(connection))
                        .setMetadata(agentConfig.toMetadata()));
    }
}
