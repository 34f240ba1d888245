// Stand-in for the host server's cluster update processor interface.
package com.zenvatra.raft.update;

public interface SystemUpdateProcessor {
    enum Type {
        LLM_UPDATE_AGENT,
        LLM_DELETE_AGENT,
        LLM_UPDATE_CONVERSATION,
        LLM_DELETE_CONVERSATION
    }

    /** Applies an update made on another node; throws (unchecked) when it cannot. */
    void processUpdate(Type type, byte[] bytes);
}
