/*
 * Holds an agent's instructions as two strings, the system part and the part the user adds, with
 * an empty constructor and one that sets both; the default values pair the standard system text
 * with an empty user part.
 */
package com.zenvatra.forest.gpt.model;

/**
 * The instructions of an agent: the system part and the part the user adds.
 */
public class AssistantsInstructions {
    private String systemInstruction;
    private String userInstruction;

    public AssistantsInstructions() {
    }

    public AssistantsInstructions(String systemInstruction, String userInstruction) {
        this.systemInstruction = systemInstruction;
        this.userInstruction = userInstruction;
    }

    public String getSystemInstruction() {
        return systemInstruction;
    }

    public void setSystemInstruction(String systemInstruction) {
        this.systemInstruction = systemInstruction;
    }

    public String getUserInstruction() {
        return userInstruction;
    }

    public void setUserInstruction(String userInstruction) {
        this.userInstruction = userInstruction;
    }
}
