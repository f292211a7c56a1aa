package com.velvevia.mcp.data;

/** A tool the service refused, with its reason. */
parcelable ToolFailureInfo {
    String toolName;
    int errorCode;
    String errorMessage;
}
