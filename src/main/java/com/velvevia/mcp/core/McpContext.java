/*
 * Builds and holds the objects that one MCP client session shares: the application context, the
 * two configs, two thread pools it owns, and the connection, tool registry, tool provider and tool
 * executor components. The constructor applies the logging flag and serializer setup from
 * McpConfig before it creates the components, and it wires the tool executor to the same provider
 * that getToolProvider returns. Two fields change after construction: the RpcDispatcher, injected
 * later through its setter, and the execution listener, which is volatile for cross-thread reads.
 * shutdown stops only the two executors this context created.
 */
package com.velvevia.mcp.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.client.listener.IToolExecutionListener;
import com.velvevia.mcp.config.ClientConfig;
import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.connection.ConnectionManager;
import com.velvevia.mcp.connection.IConnectionManager;
import com.velvevia.mcp.tools.IToolExecutor;
import com.velvevia.mcp.tools.IToolProvider;
import com.velvevia.mcp.tools.ToolExecutor;
import com.velvevia.mcp.tools.ToolProvider;
import com.velvevia.mcp.tools.registry.IToolRegistry;
import com.velvevia.mcp.tools.registry.ToolRegistry;
import com.velvevia.mcp.transport.rpc.RpcDispatcher;
import com.velvevia.mcp.utils.JsonSerializer;
import com.velvevia.mcp.utils.McpLog;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A container-like object holding all the shared dependencies for a single MCP session.
 * This context is created by the {@link Mcp.Builder} and passed to the {@link com.velvevia.mcp.client.McpClient}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class McpContext {

    private final Context mApplicationContext;
    private final String mPackageName;
    private final ClientConfig mClientConfig;
    private final McpConfig mMcpConfig;
    /**
     * A cached pool starts threads on demand and reuses idle ones, so it has no fixed upper thread
     * count.
     */
    private final ExecutorService mExecutorService;
    private final ScheduledExecutorService mScheduler;
    /**
     * May be null, because Mcp.Builder passes its raw callbackExecutor rather than its default
     * thread-per-callback executor.
     */
    private final @Nullable Executor mCallbackExecutor;

    // Core SDK components
    private final IConnectionManager mConnectionManager;
    private final IToolRegistry mToolRegistry;
    private final IToolProvider mToolProvider;
    private final IToolExecutor mToolExecutor;

    /**
     * Null until setRpcDispatcher is called; it is neither final nor volatile.
     */
    private RpcDispatcher mRpcDispatcher;
    /**
     * Volatile so a listener set from the builder's thread is seen by tool execution threads
     * without locking.
     */
    private volatile IToolExecutionListener mToolExecutionListener; // Tool execution callback

    public McpContext(@NonNull final Context applicationContext,
                      @NonNull final String packageName,
                      @NonNull final ClientConfig clientConfig, 
                      @NonNull final McpConfig mcpConfig,
                      @Nullable final Executor callbackExecutor) {
        mApplicationContext = applicationContext;
        mPackageName = packageName;
        mClientConfig = clientConfig;
        mMcpConfig = mcpConfig;

        // Initialize thread pools
        mExecutorService = Executors.newCachedThreadPool();
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        mCallbackExecutor = callbackExecutor;

        // These two calls come before the components below are built, so anything those
        // constructors read from them already reflects this config.
        McpLog.setDebug(mcpConfig.isVerboseLogEnabled());
        JsonSerializer.init(mcpConfig);
        // Initialize components that depend on the context
        mConnectionManager = new ConnectionManager();
        mToolRegistry = new ToolRegistry();
        mToolProvider = new ToolProvider();
        
        // The executor receives the same provider instance stored in mToolProvider, so tools
        // provided there are the ones it can run.
        final ToolExecutor toolExecutor = new ToolExecutor(mToolProvider);
        toolExecutor.setMcpConfig(mcpConfig);
        mToolExecutor = toolExecutor;
    }

    @NonNull public Context getApplicationContext() { return mApplicationContext; }
    @NonNull public String getPackageName() { return mPackageName; }
    @NonNull public ClientConfig getClientConfig() { return mClientConfig; }
    @NonNull public McpConfig getMcpConfig() { return mMcpConfig; }
    @NonNull public ExecutorService getExecutorService() { return mExecutorService; }
    @Nullable public Executor getCallbackExecutor() { return mCallbackExecutor; }
    @NonNull public ScheduledExecutorService getScheduler() { return mScheduler; }

    @NonNull public IConnectionManager getConnectionManager() { return mConnectionManager; }
    @NonNull public IToolRegistry getToolRegistry() { return mToolRegistry; }
    @NonNull public IToolProvider getToolProvider() { return mToolProvider; }
    @NonNull public IToolExecutor getToolExecutor() { return mToolExecutor; }

    // Tool execution listener
    @Nullable public IToolExecutionListener getToolExecutionListener() { return mToolExecutionListener; }
    /**
     * Passing null clears the listener.
     */
    public void setToolExecutionListener(@Nullable IToolExecutionListener listener) { 
        this.mToolExecutionListener = listener; 
    }

    @Nullable public RpcDispatcher getRpcDispatcher() { return mRpcDispatcher; }
    public void setRpcDispatcher(@NonNull RpcDispatcher rpcDispatcher) {
        this.mRpcDispatcher = rpcDispatcher;
    }

    /** Shut down any executors/schedulers owned by this context (best-effort). */
    public void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones, and each executor has its
        // own try block so a failure on the scheduler does not skip the pool. The caller-supplied
        // callback executor is left running.
        try {
            if (mScheduler != null && !mScheduler.isShutdown()) {
                mScheduler.shutdownNow();
            }
        } catch (Throwable ignored) { }
        try {
            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                mExecutorService.shutdownNow();
            }
        } catch (Throwable ignored) { }
    }
}
