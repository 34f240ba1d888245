package com.zenvatra.forest.gpt.model;

import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.transitional.ToolList;

/**
 * An agent as the REST API shows it.
 */
public class AssistantsResponse {
    private String id;
    private String name;
    private String model;
    private Double temperature;
    private Double topP;
    private int contextSize;
    private String repositoryId;
    private AssistantsInstructions instructions;
    private ToolList assistantExtractionMethods;
    private ToolList additionalExtractionMethods;
    private AgentCompatibility compatibility;

    /**
     * Whether this server can use the agent. Agents made by a newer server are listed but not usable.
     */
    public enum AgentCompatibility {
        COMPATIBLE,
        NEWER_VERSION;

        public static AgentCompatibility fromVersion(int version) {
            return version > AgentConfig.CURRENT_VERSION ? NEWER_VERSION : COMPATIBLE;
        }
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

    public AssistantsInstructions getInstructions() {
        return instructions;
    }

    public void setInstructions(AssistantsInstructions instructions) {
        this.instructions = instructions;
    }

    public ToolList getAssistantExtractionMethods() {
        return assistantExtractionMethods;
    }

    public void setAssistantExtractionMethods(ToolList assistantExtractionMethods) {
        this.assistantExtractionMethods = assistantExtractionMethods;
    }

    public ToolList getAdditionalExtractionMethods() {
        return additionalExtractionMethods;
    }

    public void setAdditionalExtractionMethods(ToolList additionalExtractionMethods) {
        this.additionalExtractionMethods = additionalExtractionMethods;
    }

    public AgentCompatibility getCompatibility() {
        return compatibility;
    }

    public void setCompatibility(AgentCompatibility compatibility) {
        this.compatibility = compatibility;
    }
}
