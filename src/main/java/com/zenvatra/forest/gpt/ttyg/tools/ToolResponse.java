package com.zenvatra.forest.gpt.ttyg.tools;

/**
 * The text a tool call gives back to the model.
 */
public class ToolResponse {
    private final String output;

    public ToolResponse(String output) {
        this.output = output;
    }

    public String getOutput() {
        return output;
    }
}
