package com.velvevia.mcp.client.listener;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.velvevia.mcp.data.ToolResult;

/**
 * Hears each tool execution that the MCP service asks of this app.
 */
public interface IToolExecutionListener {

    /** Called before the tool runs. */
    void onBeforeExecute(@NonNull String toolName, @NonNull Bundle arguments);

    /** Called after the tool returned a successful result. */
    void onAfterExecute(@NonNull String toolName, @NonNull Bundle arguments,
                        @NonNull ToolResult result, long durationMs);

    /** Called when the tool failed or threw. */
    void onExecuteError(@NonNull String toolName, @NonNull Bundle arguments,
                        @NonNull Throwable error, long durationMs);
}
