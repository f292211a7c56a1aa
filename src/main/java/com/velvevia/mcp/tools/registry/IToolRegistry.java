package com.velvevia.mcp.tools.registry;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.data.ToolBatchReport;
import com.velvevia.mcp.tools.ToolBinding;
import com.velvevia.mcp.transport.rpc.RpcDispatcher;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * 工具注册器，包含工具注册和取消注册的功能
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface IToolRegistry {

    /**
     * 注册一批工具，注册工具之前会收集本地缓存的工具，只注册新增的工具
     */
    CompletableFuture<ToolBatchReport> registerBindingsAsync(
            @NonNull RpcDispatcher dispatcher,
            @NonNull String packageName,
            @NonNull Map<String, ToolBinding> newBindings,
            @NonNull McpConfig mcpConfig,
            @NonNull Executor executor);

    /**
     * 取消注册一批工具，同时移除本地缓存对应的工具。
     */
    CompletableFuture<ToolBatchReport> unregisterAsync(
            @NonNull RpcDispatcher dispatcher,
            @NonNull String packageName,
            @NonNull List<String> toolNames);

    /**
     * 清理指定包名下的已发布工具缓存（本地注册表）。
     */
    void resetPublished(@NonNull String packageName);
}
