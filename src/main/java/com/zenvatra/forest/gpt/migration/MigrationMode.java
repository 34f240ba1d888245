package com.zenvatra.forest.gpt.migration;

/**
 * How the Assistants API agents and chats are taken over by the completions backend.
 */
public enum MigrationMode {
    /**
     * Copies them and leaves the originals in the Assistants API.
     */
    COPY
}
