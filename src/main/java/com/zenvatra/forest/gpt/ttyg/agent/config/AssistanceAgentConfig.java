package com.zenvatra.forest.gpt.ttyg.agent.config;

import com.zenvatra.forest.gpt.ttyg.AgentConfig;

/**
 * The config of an agent kept as an Assistants API assistant.
 */
public class AssistanceAgentConfig extends AgentConfig {
}
