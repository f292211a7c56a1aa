/*
 * Connects a client to a remote MCP service through the context's connection manager and reacts to
 * its connection events. On each ServiceReady it builds an RpcDispatcher, stores it in the shared
 * context and registers this package with a callback. DISCONNECTED or FAILED states schedule a
 * jittered exponential-backoff reconnect unless disconnect() set the manual flag, which connect()
 * and CONNECTED clear. Tool registration, unregistration and name queries read the dispatcher from
 * the context and fail with SERVICE_DISCONNECTED while none is stored. Calls from the service
 * arrive at CallbackImpl, which runs tools and notifies an optional listener.
 */
package com.velvevia.mcp.client;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.velvevia.mcp.IMcpCallback;
import com.velvevia.mcp.IMcpService;
import com.velvevia.mcp.client.listener.IToolExecutionListener;
import com.velvevia.mcp.client.model.ToolBatchResult;
import com.velvevia.mcp.common.McpStatus;
import com.velvevia.mcp.common.Result;
import com.velvevia.mcp.config.ClientConfig;
import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.connection.ConnectionManager;
import com.velvevia.mcp.connection.ConnectionState;
import com.velvevia.mcp.core.McpContext;
import com.velvevia.mcp.data.ToolBatchReport;
import com.velvevia.mcp.data.ToolFailureInfo;
import com.velvevia.mcp.data.ToolResult;
import com.velvevia.mcp.meta.SdkMetadata;
import com.velvevia.mcp.service.IServerLifecycle;
import com.velvevia.mcp.tools.IToolExecutor;
import com.velvevia.mcp.tools.IToolProvider;
import com.velvevia.mcp.tools.ToolBinding;
import com.velvevia.mcp.tools.ToolProvider;
import com.velvevia.mcp.tools.model.ToolResultBuilder;
import com.velvevia.mcp.transport.rpc.RpcDispatcher;
import com.velvevia.mcp.utils.McpLog;
import com.velvevia.mcp.utils.ObservableSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * McpClient 是库的主表面，负责与远程服务的连接与重连、注册与工具管理。
 *
 * <p>使用建议：
 *
 * <ul>
 *   <li>在应用启动后尽早调用 {@link #connect()}，并合理配置 {@code ClientConfig} 中的重试与超时参数
 *   <li>通过 {@link #registerToolAsync(List)} 的回传结果，跟踪注册结果
 * </ul>
 */
public final class McpClient
    implements ObservableSource.IObserver<ConnectionManager.ConnectionEvent> {
  private static final String TAG = "McpClient";

  /**
   * Shared state for the client: connection manager, executors, scheduler, registry, provider,
   * configuration, and the current RpcDispatcher that every public call reads.
   */
  private final McpContext mContext;
  /**
   * Told about each connection state change and signalled before registration starts on
   * ServiceReady.
   */
  private final IServerLifecycle mServerLifecycle;

  // 重连相关状态
  private final Object mRetryLock = new Object();
  /**
   * Source of the random jitter factor in computeBackoffDelay.
   */
  private final Random mRandom = new Random();
  /**
   * Reconnects scheduled since the last reset; it sets the backoff exponent and is compared with
   * the configured maximum. Zeroed by resetRetry and cancelReconnect.
   */
  private volatile int mReconnectAttempts = 0;
  /**
   * The scheduled connect task, if any; read and replaced under mRetryLock, and scheduleReconnect
   * adds no new task while this one is not done.
   */
  private volatile ScheduledFuture<?> mPendingReconnect;
  /**
   * Set by disconnect() so later DISCONNECTED or FAILED events neither schedule a reconnect nor
   * unregister; cleared by connect() and by a CONNECTED state.
   */
  private volatile boolean mManualDisconnect = false;

  /**
   * Metadata logging is caught as Throwable so it cannot abort construction; the observer is added
   * only after both fields are assigned, so onUpdate sees them set.
   */
  public McpClient(
      @NonNull final McpContext context, @NonNull final IServerLifecycle serverLifecycle) {
    mContext = context;
    mServerLifecycle = serverLifecycle;
    // Log SdkMetadata on construction
    try {
      McpLog.i(
          TAG,
          "McpClient constructed. SdkMetadata: "
              + "sdkVersion="
              + SdkMetadata.getSdkVersion()
              + ", buildTime="
              + SdkMetadata.getBuildTime()
              + ", gitBranch="
              + SdkMetadata.getGitBranch()
              + ", gitCommitId="
              + SdkMetadata.getGitCommitId()
              + ", gitEmail="
              + SdkMetadata.getGitEmail());
    } catch (Throwable t) {
      McpLog.w(TAG, "Failed to log SdkMetadata", t);
    }
    // 订阅连接事件
    mContext.getConnectionManager().addObserver(this);
  }

  /** 连接到远程服务。 */
  public void connect() {
    // 进入连接状态时标记为非人工断开，避免误判
    mManualDisconnect = false;
    // The boolean from bind is the only failure signal here; on false a backoff reconnect is
    // scheduled, subject to the auto-reconnect setting and the attempt limit.
    boolean ok = mContext.getConnectionManager().bind(mContext.getApplicationContext());
    if (!ok) {
      McpLog.e(TAG, "Failed to initiate service binding.");
      scheduleReconnect();
    }
  }

  /** 断开与远程服务的所有连接并解注册。 */
  public void disconnect() {
    // 标记为人工断开，避免自动重连干扰
    mManualDisconnect = true;
    // Cancelling first keeps a pending scheduled connect() from rebinding after teardown, and
    // zeroes the attempt count for a later connect().
    cancelReconnect();
    // 先解注册，再解绑与关闭，避免连接断开期间的异步回调
    try {
      // The future is not waited on; an exceptional completion is logged and mapped to false, and
      // the outer catch covers errors thrown while starting the call.
      unregisterMcpAsync()
          .exceptionally(
              ex -> {
                McpLog.w(TAG, "unregisterMcpAsync during disconnect encountered an exception: " + ex);
                return false;
              });
    } catch (Throwable t) {
      McpLog.w(TAG, "unregisterMcpAsync threw synchronously", t);
    }
    mContext.getConnectionManager().unbind(mContext.getApplicationContext());
    // 释放上下文内部线程池等资源
    try {
      // A failure while shutting down the context is logged rather than thrown, so disconnect()
      // returns normally once unbind has returned.
      mContext.shutdown();
    } catch (Throwable t) {
      McpLog.w(TAG, "Error shutting down context executors", t);
    }
  }

  /**
   * Handling moves off the notifier's thread onto the callback executor when the context has one,
   * otherwise onto its executor service; events other than StateChanged and ServiceReady are
   * ignored.
   */
  @Override
  public void onUpdate(@NonNull final ConnectionManager.ConnectionEvent event) {
    Executor exec =
        mContext.getCallbackExecutor() != null
            ? mContext.getCallbackExecutor()
            : mContext.getExecutorService();
    exec.execute(
        () -> {
          if (event instanceof ConnectionManager.ConnectionEvent.StateChanged) {
            final ConnectionState state =
                ((ConnectionManager.ConnectionEvent.StateChanged) event).getState();
            // The lifecycle sees the state before the reconnect and registration logic below runs.
            mServerLifecycle.onStateChanged(state);
            // 状态变化联动：断开/失败→解注册并复位发布标记；连接成功→重置重试
            if (state == ConnectionState.DISCONNECTED || state == ConnectionState.FAILED) {
              // 只有非人工断开才触发自动重连
              if (!mManualDisconnect) {
                scheduleReconnect();
                // 异步触发解注册，避免阻塞回调线程。A manual disconnect() has unregistered already
                // and shuts the executor that this call would use.
                unregisterMcpAsync();
              }
              // Runs for manual and automatic disconnects alike, clearing this package's published
              // marks; any exception is dropped.
              try {
                mContext.getToolRegistry().resetPublished(mContext.getPackageName());
              } catch (Throwable ignored) {}
            } else if (state == ConnectionState.CONNECTED) {
              // Zeroes attempts and cancels a pending reconnect, so the next outage starts again
              // from the initial backoff.
              resetRetry();
              // 连接成功后重置人工断开标记
              mManualDisconnect = false;
            }
          } else if (event instanceof ConnectionManager.ConnectionEvent.ServiceReady) {
            final IMcpService service =
                ((ConnectionManager.ConnectionEvent.ServiceReady) event).getService();
            // A new dispatcher is built for each ServiceReady and replaces the previous one in the
            // context, so later calls use the latest service.
            final RpcDispatcher dispatcher = new RpcDispatcher(service, mContext.getExecutorService());
            mContext.setRpcDispatcher(dispatcher);
            resetRetry();
            // 服务就绪：通知lifecycle并执行注册
            // 在重新注册前复位已发布标记，确保重连场景不会“短路”
            try {
              mContext.getToolRegistry().resetPublished(mContext.getPackageName());
            } catch (Throwable ignored) {}
            // Order matters: the dispatcher is stored and published marks are reset before the
            // lifecycle hears the client is ready and before registerMcpAsync reads the dispatcher
            // from the context.
            mServerLifecycle.onClientReady(this);
            registerMcpAsync();
          }
        });
  }

  /**
   * Returns without scheduling when auto-reconnect is off or, with a positive maximum, once
   * attempts reached it; a maximum of zero or below means unlimited. Example: max 5 and 5 attempts
   * made returns here.
   */
  private void scheduleReconnect() {
    final ClientConfig cfg = mContext.getClientConfig();
    if (!cfg.isAutoReconnect()) {
      return;
    }
    final int max = cfg.getMaxReconnectAttempts();
    if (max > 0 && mReconnectAttempts >= max) {
      McpLog.w(TAG, "Reached max reconnect attempts: " + max);
      return;
    }
    mReconnectAttempts++;
    final long delay = computeBackoffDelay(mReconnectAttempts, cfg);
    synchronized (mRetryLock) {
      // At most one scheduled connect is outstanding; a request arriving while one still waits
      // adds nothing.
      if (mPendingReconnect != null && !mPendingReconnect.isDone()) {
        return;
      }
      McpLog.i(
          TAG, "Scheduling reconnect in " + delay + " ms (attempt=" + mReconnectAttempts + ")");
      // The task calls connect(), which schedules again through this method if binding fails,
      // forming the retry chain until success, the limit or disconnect().
      mPendingReconnect =
          mContext.getScheduler().schedule(this::connect, delay, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * The delay is init doubled attempt-1 times, capped by a positive max, then scaled by a random
   * factor in [max(0, 1-j), 1+j). Example: init 1000, max 8000, j 0.25, attempt 3 gives base 4000
   * and a delay from 3000 up to 5000 ms; attempt 5 gives 16000, capped to 8000.
   */
  private long computeBackoffDelay(final int attempt, final ClientConfig cfg) {
    final long init = cfg.getInitialBackoffMs();
    final long max = cfg.getMaxBackoffMs();
    long base = init;
    for (int i = 1; i < attempt; i++) {
      // 再翻倍会溢出时停止增长
      if (base > (Long.MAX_VALUE / 2)) {
        break;
      }
      base = base * 2;
    }
    // A max of zero or less leaves the doubled value uncapped.
    base = Math.min(base, max > 0 ? max : Long.MAX_VALUE);
    final double jitterFactor = cfg.getJitterFactor();
    // A jitter factor above 1 would make the lower bound negative, so it is clamped at 0; the
    // upper bound has no clamp.
    final double min = Math.max(0.0, 1.0 - jitterFactor);
    final double extra = 1.0 + jitterFactor;
    final double factor = min + (extra - min) * mRandom.nextDouble();
    // Rounds to whole milliseconds and never returns a negative delay.
    return Math.max(0L, Math.round(base * factor));
  }

  /**
   * Used on CONNECTED and ServiceReady; cancel(false) lets a connect() already running finish.
   */
  private void resetRetry() {
    synchronized (mRetryLock) {
      mReconnectAttempts = 0;
      if (mPendingReconnect != null) {
        mPendingReconnect.cancel(false);
        mPendingReconnect = null;
      }
    }
  }

  /**
   * Same effect as resetRetry, used by disconnect() to stop the retry chain.
   */
  private void cancelReconnect() {
    synchronized (mRetryLock) {
      if (mPendingReconnect != null) {
        mPendingReconnect.cancel(false);
        mPendingReconnect = null;
      }
      mReconnectAttempts = 0;
    }
  }

  @NonNull
  private CompletableFuture<Boolean> registerMcpAsync() {
    final RpcDispatcher dispatcher = mContext.getRpcDispatcher();
    if (dispatcher == null) {
      McpLog.w(TAG, "Service not connected. Cannot register mcp.");
      return CompletableFuture.completedFuture(false);
    }
    return dispatcher.registerMcpAsync(mContext.getPackageName(), new CallbackImpl(mContext));
  }

  @NonNull
  private CompletableFuture<Boolean> unregisterMcpAsync() {
    final RpcDispatcher dispatcher = mContext.getRpcDispatcher();
    if (dispatcher == null) {
      McpLog.w(TAG, "Service not connected. Cannot unregister mcp.");
      return CompletableFuture.completedFuture(false);
    }
    return dispatcher.unregisterMcpAsync(mContext.getPackageName());
  }
  /**
   * 异步注册单个工具对象。
   *
   * <p>返回 {@link ToolBatchResult}，包含工具级成功/失败明细。
   */
  @NonNull
  public CompletableFuture<Result<ToolBatchResult>> registerToolAsync(
      @NonNull final Object toolInstance) {
    // Wraps one instance in a singleton list; a null instance is skipped by the list overload's
    // loop.
    return registerToolAsync(Collections.singletonList(toolInstance));
  }

  /**
   * 批量异步注册工具实例集合。
   *
   * <p>统一返回 {@link ToolBatchResult}，包含工具级的成功/失败明细。
   */
  @NonNull
  public CompletableFuture<Result<ToolBatchResult>> registerToolAsync(
      @NonNull final List<Object> toolInstances) {
    // The dispatcher is captured once here and used for every registry pass, even if a later
    // ServiceReady replaces it in the context.
    final RpcDispatcher dispatcher = mContext.getRpcDispatcher();
    if (dispatcher == null) {
      McpLog.w(TAG, "Service not connected. Cannot register tools.");
      return CompletableFuture.completedFuture(Result.failure(McpStatus.SERVICE_DISCONNECTED));
    }
    // A null or empty list completes with an empty success at once, without touching the executor.
    if (toolInstances == null || toolInstances.isEmpty()) {
      return CompletableFuture.completedFuture(
          Result.success(ToolBatchResult.empty()));
    }
    final CompletableFuture<Result<ToolBatchResult>> future =
        CompletableFuture.<Result<ToolBatchResult>>supplyAsync(
                () -> {
                  try {
                    // Bindings are built in a throwaway provider, so the context's provider only
                    // gains tools that a registry pass reports as succeeded.
                    final ToolProvider tempProvider = new ToolProvider();
                    for (Object inst : toolInstances) {
                      if (inst != null) {
                        tempProvider.registerTool(inst);
                      }
                    }
                    final Map<String, ToolBinding> newBindings = tempProvider.getBindings();
                    if (newBindings.isEmpty()) {
                      return Result.success(ToolBatchResult.empty());
                    }
                    final String pkg = mContext.getApplicationContext().getPackageName();
                    // cfg supplies the registry's settings and the client-level retry count and
                    // initial wait used below; each registry pass blocks this worker thread with
                    // join().
                    final McpConfig cfg = mContext.getMcpConfig();
                    // 首次注册：交由ToolRegistry处理
                    ToolBatchReport report =
                        mContext
                            .getToolRegistry()
                            .registerBindingsAsync(
                                dispatcher,
                                pkg,
                                newBindings,
                                cfg,
                                mContext.getExecutorService())
                            .join();
                    // 可选：客户端层的额外重试（对registerBindingsAsync返回的failed列表进行有限重试）
                    int clientRetries = Math.max(0, cfg.getClientRegisterMaxRetries());
                    // Negative config values become 0: zero retries skips the loop, and a zero
                    // wait retries without sleeping and stays zero because doubling is skipped.
                    int sleepMs = Math.max(0, cfg.getClientRegisterRetryInitialMs());
                    // remaining keeps the bindings not yet reported as succeeded, so a retry can
                    // only resend tools from this batch that are still outstanding.
                    Map<String, ToolBinding> remaining =
                        new HashMap<>(newBindings);
                    // 成功集合从remaining里移除，并同步到provider
                    if (report != null && report.successTools != null) {
                      // Succeeded tools are copied into the context's provider now, before any
                      // retry, so a later timeout or exception does not undo them.
                      for (String s : report.successTools) {
                        remaining.remove(s);
                      }
                      if (!report.successTools.isEmpty()) {
                        Map<String, ToolBinding> ok = new HashMap<>();
                        for (String s : report.successTools) {
                          ToolBinding b = newBindings.get(s);
                          if (b != null) ok.put(s, b);
                        }
                        if (!ok.isEmpty()) {
                          mContext.getToolProvider().addBindings(ok);
                        }
                      }
                    }
                    // Runs at most clientRetries times. It stops early when nothing failed, no
                    // failed name maps to a remaining binding or the wait is interrupted. The sleep
                    // doubles up to 8000 ms, for example 500, 1000, 2000, 4000, 8000, 8000.
                    while (clientRetries > 0
                        && report != null
                        && report.failedTools != null
                        && !report.failedTools.isEmpty()) {
                      // 小退避
                      try {
                        // The wait comes before each retry pass, not before the first
                        // registration.
                        if (sleepMs > 0) Thread.sleep(sleepMs);
                      } catch (InterruptedException e) {
                        // Interrupted, as by the executor's shutdown: stop retrying.
                        Thread.currentThread().interrupt();
                        break;
                      }
                      // Failures with a null name, or naming a tool not in remaining, are not
                      // retried.
                      Map<String, ToolBinding> toRetry = new HashMap<>();
                      for (ToolFailureInfo fi : report.failedTools) {
                        if (fi != null && fi.toolName != null) {
                          ToolBinding b = remaining.get(fi.toolName);
                          if (b != null) toRetry.put(fi.toolName, b);
                        }
                      }
                      if (toRetry.isEmpty()) break;
                      ToolBatchReport rpt =
                          mContext
                              .getToolRegistry()
                              .registerBindingsAsync(
                                  dispatcher,
                                  pkg,
                                  toRetry,
                                  cfg,
                                  mContext.getExecutorService())
                              .join();
                      // Retry successes are handled like the first pass: dropped from remaining
                      // and added to the context's provider.
                      if (rpt != null && rpt.successTools != null && !rpt.successTools.isEmpty()) {
                        for (String s : rpt.successTools) {
                          remaining.remove(s);
                        }
                        Map<String, ToolBinding> ok = new HashMap<>();
                        for (String s : rpt.successTools) {
                          ToolBinding b = newBindings.get(s);
                          if (b != null) ok.put(s, b);
                        }
                        if (!ok.isEmpty()) {
                          mContext.getToolProvider().addBindings(ok);
                        }
                      }
                      // The retried names' outcome is merged into the batch's report: earlier
                      // successes stay and the next pass retries what this one left failed. A null
                      // retry report keeps the previous failed set.
                      if (rpt != null) {
                        if (rpt.successTools != null) report.successTools.addAll(rpt.successTools);
                        report.failedTools = rpt.failedTools;
                      }
                      // Each pass uses up one retry whether or not it made progress.
                      clientRetries--;
                      sleepMs = sleepMs > 0 ? Math.min(sleepMs * 2, 8000) : 0;
                    }
                    // After any retry, report holds the successes of every pass and the failures
                    // of the last one.
                    return Result.success(new ToolBatchResult.Builder(report).build());
                  } catch (Throwable t) {
                    // Any throwable in the body, from building bindings through the registry
                    // passes, is reported as TOOL_REFLECTION_ERROR with its message.
                    McpLog.e(TAG, "registerToolAsync(list) failed with an exception", t);
                    return Result.failure(McpStatus.TOOL_REFLECTION_ERROR, t.getMessage());
                  }
                },
                mContext.getExecutorService())
            .orTimeout(
                mContext.getClientConfig().getRpcTimeoutMs(),
                TimeUnit.MILLISECONDS);

    // orTimeout fails the returned future after getRpcTimeoutMs without stopping the worker, which
    // may keep retrying and adding bindings to the provider; any other exception becomes UNKNOWN.
    return future.exceptionally(
        t -> {
          if (t instanceof TimeoutException) {
            McpLog.w(TAG, "registerToolAsync timed out");
            return Result.failure(McpStatus.CONNECTION_TIMEOUT);
          }
          return Result.failure(McpStatus.UNKNOWN, t.getMessage());
        });
  }

  /**
   * 批量异步解注册工具名称列表，并统一返回批量结果。
   *
   * <p>返回 {@link ToolBatchResult}，包含工具级成功/失败明细。
   */
  @NonNull
  public CompletableFuture<Result<ToolBatchResult>> unregisterToolsAsync(
      @NonNull final List<String> toolNames) {
    // Unlike registration, no worker thread is used here; the mapping runs when the registry's
    // future completes.
    final RpcDispatcher dispatcher = mContext.getRpcDispatcher();
    if (dispatcher == null) {
      McpLog.w(TAG, "Service not connected. Cannot unregister tools.");
      return CompletableFuture.completedFuture(Result.failure(McpStatus.SERVICE_DISCONNECTED));
    }
    CompletableFuture<Result<ToolBatchResult>> future =
        mContext
            .getToolRegistry()
            .unregisterAsync(
                dispatcher, mContext.getApplicationContext().getPackageName(), toolNames)
            .thenApply(
                report -> {
                  // 成功从 provider 移除
                  if (report != null
                      && report.successTools != null
                      && !report.successTools.isEmpty()) {
                    try {
                      // Only names the registry reports as succeeded are removed from the
                      // context's provider; a failure there is dropped so the batch result is
                      // still returned.
                      mContext.getToolProvider().removeTools(report.successTools);
                    } catch (Throwable ignored) {
                    }
                  }
                  return Result.success(new ToolBatchResult.Builder(report).build());
                })
            .exceptionally(
                t -> {
                  McpLog.e(TAG, "unregisterToolsAsync failed with an exception", t);
                  // Registry and mapping failures become REMOTE_EXCEPTION here, so the outer
                  // handler is reached by the timeout.
                  return Result.failure(McpStatus.REMOTE_EXCEPTION, t.getMessage());
                });

    // If the registry finishes after the limit, the caller already has CONNECTION_TIMEOUT, yet the
    // mapping step still removes succeeded tools from the provider.
    return future.orTimeout(
            mContext.getClientConfig().getRpcTimeoutMs(),
            TimeUnit.MILLISECONDS)
        .exceptionally(
            t -> {
              if (t instanceof TimeoutException) {
                McpLog.w(TAG, "unregisterToolsAsync timed out");
                return Result.failure(McpStatus.CONNECTION_TIMEOUT);
              }
              return Result.failure(McpStatus.UNKNOWN, t.getMessage());
            });
  }

  /** 异步获取所有由该客户端注册的工具名称。 */
  @NonNull
  public CompletableFuture<Result<List<String>>> getToolNamesAsync() {
    // Asks the service rather than the local provider; as in unregisterToolsAsync, remote failures
    // become REMOTE_EXCEPTION and only the time limit yields CONNECTION_TIMEOUT.
    final RpcDispatcher dispatcher = mContext.getRpcDispatcher();
    if (dispatcher == null) {
      McpLog.w(TAG, "Service not connected. Cannot get all tools.");
      return CompletableFuture.completedFuture(Result.failure(McpStatus.SERVICE_DISCONNECTED));
    }
    // 先构造底层 Future，再附加超时处理
    CompletableFuture<Result<List<String>>> base =
        dispatcher
            .getToolNamesAsync(mContext.getPackageName())
            .thenApply(Result::success)
            .exceptionally(
                ex -> Result.failure(McpStatus.REMOTE_EXCEPTION, ex.getMessage()));

    return base.orTimeout(
            mContext.getClientConfig().getRpcTimeoutMs(),
            TimeUnit.MILLISECONDS)
        .exceptionally(
            t -> {
              if (t instanceof TimeoutException) {
                McpLog.w(TAG, "getToolNamesAsync timed out");
                return Result.failure(McpStatus.CONNECTION_TIMEOUT);
              }
              return Result.failure(McpStatus.UNKNOWN, t.getMessage());
            });
  }

  /**
   * Stub handed to the service on each registration; its methods read the executor, listener and
   * provider from the context at call time, so later changes to them apply to the next call.
   */
  private static final class CallbackImpl extends IMcpCallback.Stub {
    private final McpContext mContext;

    CallbackImpl(final McpContext context) {
      mContext = context;
    }

    @Override
    public ToolResult executeTool(final String toolName, final Bundle arguments)
        throws RemoteException {
      McpLog.i(TAG, "Executing tool: " + toolName + ", args is null " + (arguments == null));
      final IToolExecutor toolExecutor = mContext.getToolExecutor();
      final IToolExecutionListener listener = mContext.getToolExecutionListener();
      // Listeners get a non-null Bundle, but the executor receives the original argument, which
      // may be null.
      final Bundle safeArgs = (arguments != null) ? arguments : new Bundle();
      final long start = System.currentTimeMillis();
      try {
        if (listener != null) {
          listener.onBeforeExecute(toolName, safeArgs);
        }
        final ToolResult result = toolExecutor.executeTool(toolName, arguments);
        final long duration = System.currentTimeMillis() - start;
        if (listener != null) {
          // A failed result is returned unchanged but reported to the listener as an error
          // carrying its message or a default text.
          if (result.isSuccess) {
            listener.onAfterExecute(toolName, safeArgs, result, duration);
          } else {
            final String msg =
                (result.errorMessage != null) ? result.errorMessage : "Tool execution failed";
            listener.onExecuteError(toolName, safeArgs, new RuntimeException(msg), duration);
          }
        }
        return result;
      } catch (Throwable t) {
        // Any throwable from the hooks or the executor ends here, so the service receives a
        // failure ToolResult with TOOL_EXECUTION_ERROR's code instead of an exception; duration
        // covers the time up to the throw.
        final long duration = System.currentTimeMillis() - start;
        McpLog.e(TAG, "executeTool threw", t);
        if (listener != null) {
          listener.onExecuteError(toolName, safeArgs, t, duration);
        }
        return ToolResultBuilder.failure(
                McpStatus.TOOL_EXECUTION_ERROR.getCode(), t.getMessage())
            .build();
      }
    }

    @Override
    public List<String> getAvailableTools() throws RemoteException {
      McpLog.d(TAG, "Getting available tools");
      // Answers from the context's provider, the one registerToolAsync fills with succeeded
      // bindings and unregisterToolsAsync prunes.
      final IToolProvider toolProvider = mContext.getToolProvider();
      return toolProvider.getAllToolNames();
    }
  }

  /** 设置工具执行生命周期监听器。 */
  public void setToolExecutionListener(@NonNull final IToolExecutionListener listener) {
    // Stored on the shared context, so it applies to every CallbackImpl of this client, including
    // ones already handed to the service.
    mContext.setToolExecutionListener(listener);
  }
}
