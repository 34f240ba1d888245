package com.zenvatra.forest.gpt.model;

import com.zenvatra.forest.gpt.ttyg.AgentConfig;

/**
 * An agent as the REST API shows it: the fields of the request and whether this server can use it.
 */
public class AssistantsResponse extends AssistantsRequest {
    private AgentCompatibility compatibility;

    /**
     * Whether this server can use the agent. Agents made by a newer server are listed but not usable.
     */
    public enum AgentCompatibility {
        COMPATIBLE,
        NEWER_VERSION;

        public static AgentCompatibility fromVersion(int version) {
            return version > AgentConfig.CURRENT_VERSION ? NEWER_VERSION : COMPATIBLE;
        }
    }

    public AgentCompatibility getCompatibility() {
        return compatibility;
    }

    public void setCompatibility(AgentCompatibility compatibility) {
        this.compatibility = compatibility;
    }
}
