/*
 * Supplies the starting values for a new agent through getters that mirror AssistantsRequest. The
 * model comes from SystemConfig for the configured graphdb.llm.api property, temperature, top-p
 * and context size are 0, the instructions are the fixed system text with an empty user part, and
 * the assistant tool list holds one SPARQL query tool.
 */
package com.zenvatra.forest.gpt.model;

import com.zenvatra.forest.gpt.ttyg.tools.SPARQLQueryTool;
import com.zenvatra.forest.gpt.ttyg.transitional.ToolList;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.configs.SystemConfig;

/**
 * The values a new agent starts with: the configured model, the base instructions and the tools
 * that can be chosen.
 */
public class AssistantsRequestDefaultValues {
    public static final String DEFAULT_SYSTEM_INSTRUCTION =
            "You are a helpful assistant that answers questions about the data in an RDF repository. "
                    + "Use the tools you are given to look up the data, and answer only from what they return. "
                    + "If the data holds no answer, say so.";

    /**
     * Read once per instance when it is built, so a changed property only shows in instances made
     * afterwards.
     */
    private final String model = SystemConfig.getDefaultLlmModel(Config.getProperty("graphdb.llm.api"));
    private final Double temperature = 0.0;
    private final Double topP = 0.0;
    private final int contextSize = 0;
    private final AssistantsInstructions instructions = new AssistantsInstructions(DEFAULT_SYSTEM_INSTRUCTION, "");
    private final ToolList assistantExtractionMethods = new ToolList();
    private final ToolList additionalExtractionMethods = new ToolList();

    public AssistantsRequestDefaultValues() {
        // Each instance builds its own lists, so a caller that changes them does not affect other
        // instances.
        assistantExtractionMethods.add(new SPARQLQueryTool());
    }

    public String getModel() {
        return model;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Double getTopP() {
        return topP;
    }

    public int getContextSize() {
        return contextSize;
    }

    public AssistantsInstructions getInstructions() {
        return instructions;
    }

    public ToolList getAssistantExtractionMethods() {
        return assistantExtractionMethods;
    }

    public ToolList getAdditionalExtractionMethods() {
        return additionalExtractionMethods;
    }
}
