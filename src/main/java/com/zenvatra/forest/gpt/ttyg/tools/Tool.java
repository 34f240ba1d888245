package com.zenvatra.forest.gpt.ttyg.tools;

import com.azure.ai.openai.assistants.models.FunctionDefinition;
import com.azure.ai.openai.assistants.models.FunctionToolDefinition;
import com.azure.ai.openai.assistants.models.ToolDefinition;
import com.azure.core.util.BinaryData;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenvatra.forest.gpt.ttyg.ToolCallContext;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tool of an agent: its settings, what it tells the model and how it runs. In JSON the field
 * "type" holds the tool name and selects the class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = SPARQLQueryTool.class, name = "sparql_query"),
        @JsonSubTypes.Type(value = NowTool.class, name = "now")
})
public abstract class Tool {
    private boolean enabled = true;

    public abstract ToolType getType();

    /**
     * Only for JSON: the type is fixed by the class.
     */
    public void setType(ToolType type) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @JsonIgnore
    public abstract String getDescription();

    /**
     * The arguments the model passes, as name and description of each required string argument.
     */
    @JsonIgnore
    protected Map<String, String> getArgumentDescriptions() {
        return Map.of();
    }

    /**
     * Checks that the tool can work on the repository.
     */
    public void validate(ToolCallContext toolCallContext) {
    }

    /**
     * What the tool adds to the agent's instructions, or null.
     */
    public String getInstructions(ToolCallContext toolCallContext) {
        return null;
    }

    public abstract ToolResponse call(Map<String, Object> parameters, ToolCallContext toolCallContext);

    /**
     * The query as the model wrote it, or null for tools without one.
     */
    public String getRawQuery(Map<String, Object> parameters) {
        return null;
    }

    /**
     * The query as it was sent to the repository, or null for tools without one.
     */
    public String getNativeQuery(Map<String, Object> parameters) {
        return getRawQuery(parameters);
    }

    public ToolDefinition toFunctionToolDefinition() {
        Map<String, Object> properties = new LinkedHashMap<>();
        getArgumentDescriptions().forEach((name, description) ->
                properties.put(name, Map.of("type", "string", "description", description)));
        Map<String, Object> parameters = Map.of("type", "object", "properties", properties,
                "required", List.copyOf(properties.keySet()));
        return new FunctionToolDefinition(new FunctionDefinition(getType().getToolName(), BinaryData.fromObject(parameters))
                .setDescription(getDescription()));
    }

    public ToolSpecification toToolSpecification() {
        JsonObjectSchema.Builder parameters = JsonObjectSchema.builder();
        getArgumentDescriptions().forEach(parameters::addStringProperty);
        parameters.required(List.copyOf(getArgumentDescriptions().keySet()));
        return ToolSpecification.builder()
                .name(getType().getToolName())
                .description(getDescription())
                .parameters(parameters.build())
                .build();
    }
}
