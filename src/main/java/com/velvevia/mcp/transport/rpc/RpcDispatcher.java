package com.velvevia.mcp.transport.rpc;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.IMcpCallback;
import com.velvevia.mcp.IMcpService;
import com.velvevia.mcp.data.ToolBatchReport;
import com.velvevia.mcp.data.ToolInfo;
import com.velvevia.mcp.utils.McpLog;
import com.velvevia.mcp.utils.ToolInfoLogger;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

/**
 * A thin RPC dispatcher that wraps the blocking service calls and exposes
 * CompletableFuture-based APIs, executed on the injected executor.
 * <p>
 * Each future completes exceptionally with a CompletionException whose cause is the exception
 * the service threw. Callers can unwrap that cause to tell failure kinds apart. Nothing here
 * sets a timeout, so a future stays pending as long as the blocking call does. Each call is
 * submitted on its own, so order between calls depends only on the executor. Chain futures if
 * registerTools must follow registerMcp.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RpcDispatcher {

    private static final String TAG = "RpcDispatcher";

    private final IMcpService mService;

    private final Executor mExecutor;

    public RpcDispatcher(@NonNull IMcpService service,
                         @NonNull Executor executor) {
        // No null checks are made beyond the annotations. Every blocking call below runs on this
        // executor, never on the caller's thread.
        mService = service;
        mExecutor = executor;
    }

    /**
     * Register an MCP client asynchronously.
     *
     * @param packageName client package name
     * @param callback    client callback
     * @return CompletableFuture that resolves to the service result
     */
    public CompletableFuture<Boolean> registerMcpAsync(@NonNull final String packageName,
                                                       @NonNull final IMcpCallback callback) {
        // Any Exception, checked or not, is logged once at E level and then rethrown inside a
        // CompletionException. Errors (Throwable that is not Exception) are not logged here.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return mService.registerMcp(packageName, callback);
            } catch (Exception e) {
                McpLog.e(TAG, "registerMcp failed", e);
                throw new CompletionException(e);
            }
        }, mExecutor);
    }

    /**
     * Unregister an MCP client asynchronously.
     *
     * @param packageName client package name
     * @return CompletableFuture that resolves to the service result
     */
    public CompletableFuture<Boolean> unregisterMcpAsync(@NonNull final String packageName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return mService.unregisterMcp(packageName);
            } catch (Exception e) {
                McpLog.e(TAG, "unregisterMcp failed", e);
                throw new CompletionException(e);
            }
        }, mExecutor);
    }

    /**
     * Register tools asynchronously.
     *
     * @param packageName client package name
     * @param tools       list of tools
     * @return CompletableFuture that resolves to the batch report
     */
    public CompletableFuture<ToolBatchReport> registerToolsAsync(@NonNull final String packageName,
                                                                 @NonNull final List<ToolInfo> tools) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                for (ToolInfo tool : tools) {
                    ToolInfoLogger.log(tool);
                }
                return mService.registerTools(packageName, tools);
            } catch (Exception e) {
                McpLog.e(TAG, "registerTools failed", e);
                throw new CompletionException(e);
            }
        }, mExecutor);
    }

    /**
     * Unregister tools asynchronously.
     *
     * @param packageName client package name
     * @param toolNames   names of tools to unregister
     * @return CompletableFuture that resolves to the batch report
     */
    public CompletableFuture<ToolBatchReport> unregisterToolsAsync(@NonNull final String packageName,
                                                                   @NonNull final List<String> toolNames) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return mService.unregisterTools(packageName, toolNames);
            } catch (Exception e) {
                McpLog.e(TAG, "unregisterTools failed", e);
                throw new CompletionException(e);
            }
        }, mExecutor);
    }

    /**
     * Get tool names asynchronously.
     *
     * @param packageName package name passed to the service
     * @return CompletableFuture that resolves to list of tool names
     */
    public CompletableFuture<List<String>> getToolNamesAsync(final String packageName) {
        // packageName is not annotated @NonNull and is passed to the service unchanged, null
        // included.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return mService.getToolNames(packageName);
            } catch (Exception e) {
                McpLog.e(TAG, "getToolNames failed", e);
                throw new CompletionException(e);
            }
        }, mExecutor);
    }
}
