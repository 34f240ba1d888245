/*
 * A bean holding the stored fields of one agent: id, name, model, sampling settings, context size
 * and a string map of further settings.
 */
package com.zenvatra.forest.gpt.chat.completions.persistence;

import java.util.Map;

/**
 * An agent as the completions backend stores it; the rest of its config is in the metadata.
 */
public class AgentConfigPersisted {
    private String id;
    private String name;
    private String model;
    /**
     * A Double, so a missing temperature is null; replication sends that as the text "null".
     */
    private Double temperature;
    /**
     * Nullable in the same way as temperature.
     */
    private Double topP;
    /**
     * A primitive, so a missing value reads as 0.
     */
    private int contextSize;
    /**
     * Holds the settings that have no field of their own.
     */
    private Map<String, String> metadata;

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

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
