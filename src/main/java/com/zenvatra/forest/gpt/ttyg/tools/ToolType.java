package com.zenvatra.forest.gpt.ttyg.tools;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The tools an agent can have. The tool name is what the model calls and what the REST path uses.
 */
public enum ToolType {
    /**
     * Always added to an agent and never shown as a choice.
     */
    NOW("now", true, false, null),
    SPARQL_QUERY("sparql_query", false, true, "SPARQL");

    private final String toolName;
    private final boolean hiddenTool;
    private final boolean mainTool;
    private final String nativeQueryType;

    ToolType(String toolName, boolean hiddenTool, boolean mainTool, String nativeQueryType) {
        this.toolName = toolName;
        this.hiddenTool = hiddenTool;
        this.mainTool = mainTool;
        this.nativeQueryType = nativeQueryType;
    }

    @JsonValue
    public String getToolName() {
        return toolName;
    }

    public boolean isHiddenTool() {
        return hiddenTool;
    }

    public boolean isMainTool() {
        return mainTool;
    }

    public String getNativeQueryType() {
        return nativeQueryType;
    }

    /**
     * @throws IllegalArgumentException when no tool has that name
     */
    @JsonCreator
    public static ToolType fromString(String name) {
        for (ToolType toolType : values()) {
            if (toolType.toolName.equalsIgnoreCase(name) || toolType.name().equalsIgnoreCase(name)) {
                return toolType;
            }
        }
        throw new IllegalArgumentException("Unknown tool type: " + name);
    }

    /**
     * The tool type of a function name the model called. Some models prefix the name with the
     * namespace "functions.".
     */
    public static ToolType extractToolType(String functionName) {
        String name = functionName == null ? null : functionName.substring(functionName.lastIndexOf('.') + 1);
        return fromString(name);
    }
}
