package com.velvevia.mcp.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvevia.mcp.client.McpClient;
import com.velvevia.mcp.client.listener.IToolExecutionListener;
import com.velvevia.mcp.config.ClientConfig;
import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.connection.ConnectionState;
import com.velvevia.mcp.service.IServerLifecycle;
import com.velvevia.mcp.utils.McpLog;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bootstrap helper for assembling the MCP SDK runtime.
 */
public final class Mcp {

    private static final String TAG = "McpBootstrap";
    /**
     * One client per process. Every later build() reuses this instance instead of creating
     * another.
     */
    private static final AtomicReference<McpClient> CLIENT_INSTANCE = new AtomicReference<>();

    private Mcp() { }

    @NonNull
    public static Builder newBuilder(@NonNull final Context context) {
        // Only the application context is kept, so the builder does not hold on to the Context it
        // was given.
        return new Builder(context.getApplicationContext());
    }

    public static final class Builder {
        private final Context appContext;
        private ClientConfig clientConfig;
        private McpConfig mcpConfig;
        private IServerLifecycle lifecycle;
        private @Nullable List<Object> initialTools;
        private @Nullable IToolExecutionListener executionListener;
        private @Nullable Executor callbackExecutor;

        private Builder(@NonNull final Context appContext) {
            this.appContext = appContext;
        }

        @NonNull
        public Builder clientConfig(@NonNull final ClientConfig clientConfig) {
            this.clientConfig = clientConfig;
            return this;
        }

        @NonNull
        public Builder mcpConfig(@NonNull final McpConfig mcpConfig) {
            this.mcpConfig = mcpConfig;
            return this;
        }

        /**
         * Sets initial tools to register when the client is ready.
         *
         * @param tools The tools to register.
         * @return this builder for chaining.
         */
        @NonNull
        public Builder setTools(@Nullable final List<Object> tools) {
            this.initialTools = tools;
            return this;
        }

        /**
         * Sets a tool execution listener to receive execution progress callbacks.
         * This listener will be invoked for all tool executions performed by this client.
         *
         * @param listener The execution listener, or null to remove.
         * @return this builder for chaining.
         */
        @NonNull
        public Builder setToolExecutionListener(@Nullable final IToolExecutionListener listener) {
            this.executionListener = listener;
            return this;
        }

        /**
         * Sets the executor for invoking lifecycle callbacks. Callbacks will be invoked on this executor
         * instead of the calling thread. If null, each callback is invoked on a new thread.
         *
         * @param executor The executor to use for callbacks, or null for a new thread per callback.
         * @return this builder for chaining.
         */
        @NonNull
        public Builder setCallbackExecutor(@Nullable final Executor executor) {
            this.callbackExecutor = executor;
            return this;
        }

        @NonNull
        public Builder serverLifecycle(@NonNull final IServerLifecycle lifecycle) {
            this.lifecycle = lifecycle;
            return this;
        }

        /**
         * Builds the McpClient and connects to the remote service.
         * <p>
         * If a client instance already exists, its onClientReady callback will be invoked.
         * Otherwise, a new client is created and connected.
         */
        public void build() {
            // The lifecycle is the only required setting. Both configs fall back to their defaults
            // below.
            if (lifecycle == null) {
                throw new IllegalStateException("ServerLifecycle must be provided via serverLifecycle()");
            }
            if (clientConfig == null) {
                clientConfig = ClientConfig.defaultConfig();
            }
            if (mcpConfig == null) {
                mcpConfig = McpConfig.defaultConfig();
            }

            // 包装用户的 lifecycle，以支持 callbackExecutor
            final IServerLifecycle outer = lifecycle;
            // Without a caller-supplied executor, each callback runs on its own new thread, so
            // callback order between threads is not guaranteed.
            final Executor executor = callbackExecutor != null 
                    ? callbackExecutor 
                    : new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // 默认：创建新线程执行
                            new Thread(command).start();
                        }
                    };

            final IServerLifecycle decoratedLifecycle = new IServerLifecycle() {
                @Override
                public void onStateChanged(@NonNull final ConnectionState state) {
                    if (outer == null) {
                        return;
                    }
                    executor.execute(() -> outer.onStateChanged(state));
                }

                @Override
                public void onClientReady(@NonNull final McpClient client) {
                    if (outer == null) {
                        return;
                    }
                    // The listener and tools are applied on the executor thread before the user
                    // callback. Their failures are swallowed so the user callback still runs.
                    executor.execute(() -> {
                        // 先应用配置（ToolExecutionListener 和自动注册工具）
                        if (Builder.this.executionListener != null) {
                            try {
                                client.setToolExecutionListener(Builder.this.executionListener);
                            } catch (Throwable ignored) {
                            }
                        }
                        if (Builder.this.initialTools != null && !Builder.this.initialTools.isEmpty()) {
                            try {
                                client.registerToolAsync(Builder.this.initialTools);
                            } catch (Throwable ignored) {
                            }
                        }
                        // 再调用用户的回调
                        outer.onClientReady(client);
                    });
                }
            };

            // 检查单例
            McpClient current = CLIENT_INSTANCE.get();
            // Double-checked creation: the lock-free read covers the common case, and the re-read
            // under the lock stops two threads from both creating a client.
            if (current == null) {
                synchronized (Mcp.class) {
                    current = CLIENT_INSTANCE.get();
                    if (current == null) {
                        McpLog.i(TAG, "Building MCP SDK (builder)");
                        final McpContext mcpContext = new McpContext(appContext, appContext.getPackageName(),
                                clientConfig, mcpConfig, callbackExecutor);
                        // Set tool execution listener if provided (will be used when client connects)
                        if (executionListener != null) {
                            try {
                                mcpContext.setToolExecutionListener(executionListener);
                            } catch (Throwable ignored) {
                            }
                        }
                        current = new McpClient(mcpContext, decoratedLifecycle);
                        // The instance is published before connect(), so a concurrent build() sees
                        // it and takes the existing-client path.
                        CLIENT_INSTANCE.set(current);
                        // 必须显式调用 connect() 开始连接流程
                        current.connect();
                        // 第一次创建，回调由连接完成后的 onClientReady() 触发
                        return;
                    }
                }
            }

            // 客户端已存在，手动应用配置并回调
            if (executionListener != null) {
                try {
                    current.setToolExecutionListener(executionListener);
                } catch (Throwable ignored) {
                }
            }
            if (initialTools != null && !initialTools.isEmpty()) {
                try {
                    current.registerToolAsync(initialTools);
                } catch (Throwable ignored) {
                }
            }
            // Like the first client's callback, this one runs through the callback executor.
            final McpClient client = current;
            executor.execute(() -> outer.onClientReady(client));
        }
    }
}
