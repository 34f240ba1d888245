/*
 * Static helper that builds an AgentConfig holding only id, name, model, temperature, top-p and
 * context size; tools, instructions, repository and version stay at the constructor defaults until
 * metadata or setters fill them.
 */
package com.zenvatra.forest.gpt.ttyg;

/**
 * Builds agent configs from stored or replicated values.
 */
public final class AgentConfigMapper {

    private AgentConfigMapper() {
    }

    public static AgentConfig baseConfig(String id, String name, String model, Double temperature, Double topP,
                                         int contextSize) {
        AgentConfig agentConfig = new AgentConfig();
        agentConfig.setId(id);
        agentConfig.setName(name);
        agentConfig.setModel(model);
        agentConfig.setTemperature(temperature);
        agentConfig.setTopP(topP);
        agentConfig.setContextSize(contextSize);
        return agentConfig;
    }
}
