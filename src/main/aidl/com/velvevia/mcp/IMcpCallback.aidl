package com.velvevia.mcp;

import android.os.Bundle;
import com.velvevia.mcp.data.ToolResult;

/** The app's binder that the MCP service calls to run its tools. */
interface IMcpCallback {
    ToolResult executeTool(String toolName, in Bundle arguments);
    List<String> getAvailableTools();
}
