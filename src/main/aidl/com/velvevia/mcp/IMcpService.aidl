package com.velvevia.mcp;

import com.velvevia.mcp.IMcpCallback;
import com.velvevia.mcp.data.ToolBatchReport;
import com.velvevia.mcp.data.ToolInfo;

/** The MCP service app's binder: keeps each app's callback and the tools it publishes. */
interface IMcpService {
    boolean registerMcp(String packageName, IMcpCallback callback);
    boolean unregisterMcp(String packageName);
    ToolBatchReport registerTools(String packageName, in List<ToolInfo> tools);
    ToolBatchReport unregisterTools(String packageName, in List<String> toolNames);
    List<String> getToolNames(String packageName);
}
