package com.zenvatra.forest.gpt.chat;

/**
 * How a run ended when it ended without an answer.
 */
public enum TerminalStatus {
    CANCELLED,
    FAILED,
    EXPIRED,
    CANCELLING
}
