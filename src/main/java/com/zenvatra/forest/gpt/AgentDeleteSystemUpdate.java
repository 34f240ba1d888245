/*
 * Wraps an agent id as a replicated system update of type LLM_DELETE_AGENT; the id alone forms
 * both the serialized payload and the fingerprint.
 */
package com.zenvatra.forest.gpt;

import com.zenvatra.raft.update.SystemUpdate;
import com.zenvatra.raft.update.SystemUpdateProcessor;

public class AgentDeleteSystemUpdate implements SystemUpdate {

    private String id;

    public AgentDeleteSystemUpdate(String agentId) {
        id = agentId;
    }

    @Override
    public byte[] getBytes() {
        // The id is encoded with the platform default charset, not UTF-8 as the other fields in
        // these updates are.
        byte[] idBytes = id.getBytes();

        byte[][] components = {idBytes};

        return serializeComponents(components);
    }

    @Override
    public String getFingerprint() {
        return id;
    }

    @Override
    public SystemUpdateProcessor.Type getType() {
        return SystemUpdateProcessor.Type.LLM_DELETE_AGENT;
    }
}
