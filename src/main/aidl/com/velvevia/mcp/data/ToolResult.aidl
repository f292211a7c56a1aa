package com.velvevia.mcp.data;

parcelable ToolResult;
