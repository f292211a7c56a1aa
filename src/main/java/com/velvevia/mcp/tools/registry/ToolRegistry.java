/*
 * Registers tool bindings for a package while keeping a per-package set of tool names that were
 * already published, so that only new names are sent. Registration converts the bindings to
 * ToolInfo, drops the names already in the set, hands the rest to ToolBatchStrategy, turns the
 * returned list into a report and adds the confirmed names to the set. When nothing is confirmed,
 * the whole delta is retried with a doubling delay. Unregistering removes names from the set, and
 * resetPublished empties it so that the next registration resends everything. The cache uses
 * concurrent collections because registrations run on executor threads.
 */
package com.velvevia.mcp.tools.registry;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.common.McpStatus;
import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.data.ToolBatchReport;
import com.velvevia.mcp.data.ToolFailureInfo;
import com.velvevia.mcp.data.ToolInfo;
import com.velvevia.mcp.tools.ToolBinding;
import com.velvevia.mcp.transport.rpc.RpcDispatcher;
import com.velvevia.mcp.utils.McpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executor;

/**
 * 工具注册器，包含工具注册和取消注册的功能
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ToolRegistry implements IToolRegistry {

    private static final String TAG = "ToolRegistry";

    // 本地维护的已发布工具缓存，按包名隔离，用于计算增量并避免重复上报。
    private final ConcurrentHashMap<String, ConcurrentSkipListSet<String>> mPublished
            = new ConcurrentHashMap<>();

    // 按配置决定一次性或分批注册。
    private final ToolBatchStrategy mBatchStrategy = new ToolBatchStrategy();

    // 获取或创建指定包名下的已发布工具名集合。
    private ConcurrentSkipListSet<String> getPublishedSet(@NonNull final String pkg) {
        // computeIfAbsent creates the set atomically, so concurrent callers for one package share
        // a single set.
        return mPublished.computeIfAbsent(pkg, k -> new ConcurrentSkipListSet<>());
    }

    // 过滤掉已经在本地登记过的工具名，仅保留新增工具进行注册。
    private List<ToolInfo> filterUnpublished(@NonNull final String pkg, @NonNull final List<ToolInfo> list) {
        ConcurrentSkipListSet<String> set = getPublishedSet(pkg);
        List<ToolInfo> out = new ArrayList<>();
        for (ToolInfo t : list) {
            // Null entries and null names are dropped and are never sent.
            if (t != null && t.name != null && !set.contains(t.name)) out.add(t);
        }
        return out;
    }

    // 在注册成功后将工具名写入本地缓存，避免重复尝试。
    private void markPublished(@NonNull final String pkg, @NonNull final List<ToolInfo> list) {
        ConcurrentSkipListSet<String> set = getPublishedSet(pkg);
        for (ToolInfo t : list) {
            if (t != null && t.name != null) set.add(t.name);
        }
    }

    // 将分批策略返回的成功清单整理为本次尝试的报告：delta 中其余的工具记为失败。
    private ToolBatchReport toReport(@NonNull final List<ToolInfo> delta, @NonNull final List<ToolInfo> succeeded) {
        // The total counts only the delta that was attempted, not every binding.
        ToolBatchReport report = new ToolBatchReport();
        report.totalCount = delta.size();
        report.successTools = new ArrayList<>();
        report.failedTools = new ArrayList<>();
        for (ToolInfo t : succeeded) report.successTools.add(t.name);
        for (ToolInfo t : delta) {
            // Tools are matched by name; because the strategy succeeds per whole batch, the
            // failures are the tools of rejected or unsent batches.
            if (report.successTools.contains(t.name)) continue;
            ToolFailureInfo failure = new ToolFailureInfo();
            failure.toolName = t.name;
            failure.errorCode = McpStatus.UNKNOWN.getCode();
            failure.errorMessage = "Registration not confirmed by the service";
            report.failedTools.add(failure);
        }
        return report;
    }

    // 将注册表中的 ToolBinding 转换为 ToolInfo 列表。
    private List<ToolInfo> toToolInfosFromBindings(@NonNull final String packageName, @NonNull final Map<String, ToolBinding> bindings) {
        List<ToolInfo> list = new ArrayList<>();
        for (Map.Entry<String, ToolBinding> e : bindings.entrySet()) {
            String toolName = e.getKey();
            ToolBinding b = e.getValue();
            if (b == null) continue;
            ToolInfo info = new ToolInfo();
            // The map key takes precedence over the binding's own name, and entries with a null
            // binding are skipped.
            info.name = toolName != null ? toolName : b.getName();
            info.description = b.getDescription();
            info.parameters = b.getParameters();
            info.returnInfo = b.getReturnInfo();
            info.annotation = b.getAnnotationInfo();
            info.packageName = packageName;
            list.add(info);
        }
        return list;
    }

    /**
     * 注册一批工具，注册工具之前会收集本地缓存的工具，只注册新增的工具
     */
    @Override
    public CompletableFuture<ToolBatchReport> registerBindingsAsync(
            @NonNull final RpcDispatcher dispatcher,
            @NonNull final String packageName,
            @NonNull final Map<String, ToolBinding> newBindings,
            @NonNull final McpConfig config,
            @NonNull final Executor executor) {

        // Runs on the supplied executor; the strategy blocks on join(), so one executor thread is
        // held through every attempt and sleep.
        return CompletableFuture.supplyAsync(() -> {
            List<ToolInfo> all = toToolInfosFromBindings(packageName, newBindings);
            if (all.isEmpty()) {
                return new ToolBatchReport();
            }

            // 仅保留尚未在本地登记的工具，减少重复上报。
            List<ToolInfo> delta = filterUnpublished(packageName, all);
            if (delta.isEmpty()) {
                McpLog.i(TAG, "No new tools to register, skipping.");
                return new ToolBatchReport();
            }

            // 失败重试：延迟按指数增长，上限 8000ms。
            int maxRetries = Math.max(0, config.getToolRegisterMaxRetries());
            // Negative config values are clamped to 0; zero retries means a single attempt, and a
            // zero delay means retries run without waiting.
            int initialDelayMs = Math.max(0, config.getToolRegisterRetryInitialMs());

            int attempt = 0;
            int delay = initialDelayMs;
            ToolBatchReport finalReport = null;

            while (true) {
                ToolBatchReport report = toReport(delta,
                        mBatchStrategy.registerWithStrategy(dispatcher, packageName, delta, config));
                // A single confirmed tool counts as success and ends retrying; the unconfirmed
                // rest are reported as failed and, since they are not marked, are sent again by a
                // later call.
                boolean success = (report != null) && (report.successTools != null) && !report.successTools.isEmpty();
                if (success) {
                    // 仅记录最终成功的工具名，避免后续重复尝试。
                    List<ToolInfo> succeededToolInfos = new ArrayList<>();
                    for (String toolName : report.successTools) {
                        // Name-only ToolInfo objects are enough because markPublished reads only
                        // the name.
                        ToolInfo ti = new ToolInfo();
                        ti.name = toolName;
                        succeededToolInfos.add(ti);
                    }
                    markPublished(packageName, succeededToolInfos);
                    finalReport = report;
                    break;
                }

                // Total attempts are maxRetries + 1; with 3 retries and a 500 ms start, the waits
                // are 500, 1000 and 2000 ms before the last attempt.
                if (attempt >= maxRetries) {
                    finalReport = (report != null) ? report : new ToolBatchReport();
                    break;
                }
                attempt++;
                try {
                    // An interrupt, as by the executor's shutdown, ends the retries with this report.
                    if (delay > 0) Thread.sleep(delay);
                } catch (InterruptedException ignore) {
                    // Restores the interrupt flag so that code later on this thread can still see
                    // the interrupt.
                    Thread.currentThread().interrupt();
                    finalReport = report;
                    break;
                }
                // Doubles up to a cap of 8000 ms: 500, 1000, 2000, 4000, 8000, 8000. An initial
                // value above the cap is used once and then drops to 8000.
                delay = (delay > 0) ? Math.min(delay * 2, 8000) : 0;
                McpLog.w(TAG, "registerTools retrying... attempt=" + attempt + "/" + maxRetries);
            }
            return finalReport;
        }, executor).exceptionally(ex -> {
            // Any exception from the task becomes a report whose total counts all bindings and
            // whose failure list is empty; no names are marked as published.
            McpLog.e(TAG, "registerBindingsAsync failed with an exception", ex);
            ToolBatchReport errorReport = new ToolBatchReport();
            errorReport.totalCount = newBindings.size();
            errorReport.failedTools = new ArrayList<>();
            return errorReport;
        });
    }

    /**
     * 取消注册一批工具，同时移除本地缓存对应的工具。
     */
    @Override
    public CompletableFuture<ToolBatchReport> unregisterAsync(
            @NonNull final RpcDispatcher dispatcher,
            @NonNull final String packageName,
            @NonNull final List<String> toolNames) {
        // 取消发布时同步移除本地缓存记录。
        if (toolNames != null) {
            // The cache is updated before the remote call and regardless of its outcome, so these
            // names can be registered again even if unregistering fails.
            getPublishedSet(packageName).removeAll(toolNames);
        }
        // The returned report is the dispatcher's own; the local cache has already been updated.
        return dispatcher.unregisterToolsAsync(packageName, toolNames);
    }

    /**
     * 清理指定包名下的已发布工具缓存（本地注册表）。
     */
    @Override
    public void resetPublished(@NonNull final String packageName) {
        try {
            // Clears the set but keeps its map entry; the next registration for this package sends
            // every tool again. Failures are logged, not thrown.
            getPublishedSet(packageName).clear();
            McpLog.i(TAG, "Reset published tools cache for package: " + packageName);
        } catch (Throwable t) {
            McpLog.w(TAG, "Failed to reset published tools cache for package: " + packageName, t);
        }
    }
}
