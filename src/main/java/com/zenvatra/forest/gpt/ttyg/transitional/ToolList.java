package com.zenvatra.forest.gpt.ttyg.transitional;

import com.zenvatra.forest.gpt.ttyg.AgentConfig;
import com.zenvatra.forest.gpt.ttyg.tools.Tool;

import java.util.ArrayList;

/**
 * Tools as the REST API lists them.
 */
public class ToolList extends ArrayList<Tool> {

    /**
     * A later tool of the same type replaces an earlier one.
     */
    public AgentConfig.ToolMap toMap() {
        AgentConfig.ToolMap toolMap = new AgentConfig.ToolMap();
        forEach(tool -> toolMap.put(tool.getType(), tool));
        return toolMap;
    }
}
