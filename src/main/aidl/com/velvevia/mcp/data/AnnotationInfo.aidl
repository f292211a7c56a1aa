package com.velvevia.mcp.data;

/** A tool's title and MCP behaviour hints. */
parcelable AnnotationInfo {
    String title;
    boolean readOnlyHint;
    boolean destructiveHint;
    boolean idempotentHint;
    boolean openWorldHint;
}
