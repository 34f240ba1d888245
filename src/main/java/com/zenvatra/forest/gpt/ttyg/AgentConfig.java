/*
 * Holds one agent's configuration with its tools kept by type. toMetadata packs everything but id,
 * name, model, temperature and top-p into one JSON string under METADATA_KEY, and setFromMetadata
 * reads that string back into the same fields. validate checks the required fields and each
 * enabled tool, and toAssistantInstructions joins the instruction texts with what the enabled
 * tools add from a repository connection.
 */
package com.zenvatra.forest.gpt.ttyg;

import com.zenvatra.forest.gpt.ttyg.exceptions.GenericClientException;
import com.zenvatra.forest.gpt.ttyg.tools.Tool;
import com.zenvatra.forest.gpt.ttyg.tools.ToolType;
import com.zenvatra.forest.gpt.ttyg.transitional.ToolList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * The configuration of one agent. Everything beyond the LLM's own settings travels as JSON under
 * the metadata key {@link #METADATA_KEY}, which is how the Assistants API and the persisted stores
 * keep it.
 */
public class AgentConfig {
    public static final String METADATA_KEY = "graphdb.ttyg";
    /**
     * The agent layout this server writes. Agents with a higher version were made by a newer server.
     */
    public static final int CURRENT_VERSION = 3;

    /**
     * The tools of an agent by type.
     */
    public static class ToolMap extends TreeMap<ToolType, Tool> {
    }

    private String id;
    private String name;
    private String model;
    private Double temperature;
    private Double topP;
    private int contextSize;
    private String repositoryId;
    private String installationId;
    private String fingerprint;
    private String baseInstruction;
    private String userInstruction;
    private ToolMap tools = new ToolMap();
    private int version = CURRENT_VERSION;

    public AgentConfig() {
    }

    /**
     * @throws IllegalArgumentException when the agent has no such tool or it is disabled
     */
    public Tool getEnabledTool(ToolType toolType) {
        Tool tool = tools.get(toolType);
        // A missing tool and a disabled one fail the same way, so callers need not tell the two
        // apart.
        if (tool == null || !tool.isEnabled()) {
            throw new IllegalArgumentException("Tool " + toolType.getToolName() + " is not enabled for agent " + name);
        }
        return tool;
    }

    /**
     * Checks the fields every agent needs and lets each enabled tool check itself.
     */
    public void validate(ToolCallContext toolCallContext) {
        // Checks run in this order and stop at the first failure, so an agent lacking both name
        // and model reports only the name; blank covers null, empty and whitespace only.
        if (StringUtils.isBlank(name)) {
            throw new GenericClientException("The agent needs a name.");
        }
        if (StringUtils.isBlank(model)) {
            throw new GenericClientException("The agent needs a model.");
        }
        if (StringUtils.isBlank(repositoryId)) {
            throw new GenericClientException("The agent needs a repository.");
        }
        // Disabled tools are not validated, so a tool with bad settings can stay stored while
        // switched off.
        for (Tool tool : tools.values()) {
            if (tool.isEnabled()) {
                tool.validate(toolCallContext);
            }
        }
    }

    public Map<String, String> toMetadata() {
        Map<String, Object> json = new HashMap<>();
        // Version and contextSize go into the JSON; id, name, model, temperature and top-p do not
        // and must be stored beside the metadata, as the agent migration does.
        json.put("version", version);
        json.put("installationId", installationId);
        json.put("repositoryId", repositoryId);
        json.put("fingerprint", fingerprint);
        json.put("contextSize", contextSize);
        json.put("baseInstruction", baseInstruction);
        json.put("userInstruction", userInstruction);
        // Tools are written as a list of the map's values without their keys; setFromMetadata
        // rebuilds the map through ToolList.toMap.
        json.put("tools", new ArrayList<>(tools.values()));
        Map<String, String> metadata = new HashMap<>();
        metadata.put(METADATA_KEY, JSONUtil.toJSON(json));
        return metadata;
    }

    public void setFromMetadata(Map<String, String> metadata) {
        // Null metadata or a missing key leaves every field as it was, version CURRENT_VERSION
        // included.
        String json = metadata == null ? null : metadata.get(METADATA_KEY);
        if (json == null) {
            return;
        }
        Metadata values = JSONUtil.parseJSON(json, Metadata.class);
        // Each field below is overwritten, so a JSON without instructions clears them; only
        // contextSize keeps its old value when the JSON has none.
        version = values.version;
        installationId = values.installationId;
        repositoryId = values.repositoryId;
        fingerprint = values.fingerprint;
        if (values.contextSize != null) {
            contextSize = values.contextSize;
        }
        baseInstruction = values.baseInstruction;
        userInstruction = values.userInstruction;
        // A JSON without tools gives an empty map rather than null, so the loops over tools need
        // no null check.
        tools = values.tools == null ? new ToolMap() : values.tools.toMap();
    }

    /**
     * The layout of the metadata JSON.
     */
    private static class Metadata {
        public int version;
        public String installationId;
        public String repositoryId;
        public String fingerprint;
        /**
         * Boxed so that a missing context size can be told apart from 0.
         */
        public Integer contextSize;
        public String baseInstruction;
        public String userInstruction;
        public ToolList tools;
    }

    /**
     * The system text the model gets: the base and user instructions followed by what each enabled
     * tool contributes from the repository.
     */
    public String toAssistantInstructions(RepositoryConnection connection) {
        // Each part is stripped, blank parts are skipped and the rest are joined by a blank line:
        // base text A with trailing spaces, user text B and one tool adding C give A, B and C
        // separated by blank lines.
        List<String> parts = new ArrayList<>();
        if (StringUtils.isNotBlank(baseInstruction)) {
            parts.add(baseInstruction.strip());
        }
        if (StringUtils.isNotBlank(userInstruction)) {
            parts.add(userInstruction.strip());
        }
        // One context over the given connection is shared by all tools; the connection is not
        // closed here, so the caller keeps ownership of it.
        ToolCallContext toolCallContext = new ToolCallContext(connection);
        for (Tool tool : tools.values()) {
            if (tool.isEnabled()) {
                String toolInstructions = tool.getInstructions(toolCallContext);
                if (StringUtils.isNotBlank(toolInstructions)) {
                    parts.add(toolInstructions.strip());
                }
            }
        }
        // With no non-blank parts the result is an empty string.
        return String.join("\n\n", parts);
    }

    public AgentInstructions toAgentInstructions(RepositoryConnection connection) {
        return new AgentInstructions(toAssistantInstructions(connection));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public Double getTopP() {
        return topP;
    }

    public void setTopP(Double topP) {
        this.topP = topP;
    }

    public int getContextSize() {
        return contextSize;
    }

    public void setContextSize(int contextSize) {
        this.contextSize = contextSize;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getBaseInstruction() {
        return baseInstruction;
    }

    public void setBaseInstruction(String baseInstruction) {
        this.baseInstruction = baseInstruction;
    }

    public String getUserInstruction() {
        return userInstruction;
    }

    public void setUserInstruction(String userInstruction) {
        this.userInstruction = userInstruction;
    }

    public ToolMap getTools() {
        return tools;
    }

    public void setTools(ToolMap tools) {
        this.tools = tools;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
