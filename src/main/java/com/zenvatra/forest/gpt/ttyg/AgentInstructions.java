package com.zenvatra.forest.gpt.ttyg;

/**
 * What /agents/explain returns: the complete instructions the model gets for an agent.
 */
public class AgentInstructions {
    private String instructions;

    public AgentInstructions() {
    }

    public AgentInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }
}
