package com.velvevia.mcp.common;

/**
 * Status codes of the SDK's operations. 0 is left for success, as in ToolResult's errorCode.
 */
public enum McpStatus {
    SERVICE_DISCONNECTED(1001),
    CONNECTION_TIMEOUT(1002),
    REMOTE_EXCEPTION(1003),
    TOOL_REFLECTION_ERROR(2001),
    TOOL_EXECUTION_ERROR(2002),
    TOOL_NOT_FOUND(2003),
    INVALID_ARGUMENT(2004),
    UNKNOWN(9999);

    private final int mCode;

    McpStatus(final int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
