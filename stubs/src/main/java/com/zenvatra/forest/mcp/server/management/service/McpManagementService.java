// Stand-in for the host server's MCP management service: an empty bean the module only hands on.
package com.zenvatra.forest.mcp.server.management.service;

import org.springframework.stereotype.Component;

@Component
public class McpManagementService {
}
