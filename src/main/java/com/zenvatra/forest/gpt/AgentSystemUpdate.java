/*
 * Captures an agent's configuration, plus separately supplied instructions, as a system update of
 * type LLM_UPDATE_AGENT. The constructor copies each value out of AgentConfig. getBytes turns
 * those values into byte components and hands them to the inherited serializeComponents, and the
 * agent id serves as the fingerprint.
 */
package com.zenvatra.forest.gpt;

import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.raft.update.SystemUpdate;
import com.zenvatra.raft.update.SystemUpdateProcessor;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AgentSystemUpdate implements SystemUpdate {

    private String id;
    private String name;
    private String model;
    private Double topP;
    private Double temperature;
    private Map<String, String> metadata;
    /**
     * This value travels only in the serialized bytes; getFingerprint returns id instead.
     */
    private String fingerprint;
    private int contextSize;
    private final String instructions;

    public AgentSystemUpdate(AgentConfig agentConfig, String instructions) {
        id = agentConfig.getId();
        name = agentConfig.getName();
        model = agentConfig.getModel();
        topP = agentConfig.getTopP();
        temperature = agentConfig.getTemperature();
        metadata = agentConfig.toMetadata();
        fingerprint = agentConfig.getFingerprint();
        contextSize = agentConfig.getContextSize();
        this.instructions = instructions;
    }

    @Override
    public byte[] getBytes() {
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] modelBytes = model.getBytes(StandardCharsets.UTF_8);
        // String.valueOf renders the boxed values as text, so a topP of 0.5 becomes "0.5", and a
        // null topP or temperature becomes "null" rather than throwing.
        byte[] topPBytes = String.valueOf(topP).getBytes(StandardCharsets.UTF_8);
        byte[] temperatureBytes = String.valueOf(temperature).getBytes(StandardCharsets.UTF_8);
        byte[] contextSizeBytes = String.valueOf(contextSize).getBytes(StandardCharsets.UTF_8);
        byte[] fingerprintBytes = fingerprint.getBytes(StandardCharsets.UTF_8);
        // Metadata is a map, so it goes through serializeObject instead of being turned into a
        // string.
        byte[] metadataBytes = serializeObject(metadata);
        byte[] instructionsBytes = instructions.getBytes(StandardCharsets.UTF_8);

        // The array order fixes the order in which the nine components reach serializeComponents.
        byte[][] components = {
                idBytes, nameBytes, modelBytes, topPBytes, temperatureBytes, contextSizeBytes, fingerprintBytes,
                metadataBytes, instructionsBytes
        };

        return serializeComponents(components);
    }

    @Override
    public String getFingerprint() {
        return id;
    }

    @Override
    public SystemUpdateProcessor.Type getType() {
        return SystemUpdateProcessor.Type.LLM_UPDATE_AGENT;
    }
}
