package com.velvevia.mcp.tools;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.data.ToolResult;

/**
 * Executes tool calls based on dynamic strings and Bundle arguments.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface IToolExecutor {
    /**
     * 根据工具名称执行工具，传入的参数为 Bundle
     * Executes a tool by its name with a Bundle of arguments.
     *
     * @param toolName Tool name
     * @param arguments Tool arguments as a Bundle, where keys are parameter names.
     * @return 工具执行结果
     */
    ToolResult executeTool(@NonNull String toolName, @NonNull Bundle arguments);
}
