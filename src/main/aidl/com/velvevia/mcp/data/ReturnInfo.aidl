package com.velvevia.mcp.data;

/** A tool's return value: its description, Java type and MCP content type. */
parcelable ReturnInfo {
    String description;
    String javaType;
    String promptMessageContent;
}
