/*
 * Sends a list of ToolInfo to the dispatcher either in one call or in consecutive slices, and
 * returns the tools whose batch was fully confirmed. Slicing happens only when the config enables
 * it and the estimated payload exceeds the threshold; the batch size comes from that estimate and
 * a safety ratio. Every dispatcher call is awaited with join(), so the caller's thread blocks
 * until the whole list is done. The class holds no mutable state, so one instance can serve
 * concurrent callers.
 */
package com.velvevia.mcp.tools.registry;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.data.ToolBatchReport;
import com.velvevia.mcp.data.ToolInfo;
import com.velvevia.mcp.transport.rpc.RpcDispatcher;
import com.velvevia.mcp.utils.ValidationConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具批量注册的分批策略与执行骨架。
 *  - 计算工具列表的粗略字节体积，判断是否需要分批注册
 *  - 如果需要分批，按启发式大小切片，并逐批调用传入的注册器
 *  - 仅累积返回“已成功注册”的 ToolInfo 列表，失败时尽早返回以保持之前成功的结果
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ToolBatchStrategy {

    private static final String TAG = "ToolBatchStrategy";

    /**
     * 根据配置与估算大小，决定一次性注册还是分批注册，并返回成功注册的工具清单。
     */
    @NonNull
    public List<ToolInfo> registerWithStrategy(@NonNull final RpcDispatcher dispatcher,
            @NonNull final String packageName,
            @NonNull final List<ToolInfo> tools,
            @NonNull final McpConfig cfg) {
        // Stays empty for empty input and for any batch that is not fully confirmed.
        List<ToolInfo> succeeded = new ArrayList<>();
        if (tools.isEmpty()) return succeeded;

        boolean enableBatching = cfg.isToolBatchingEnabled();
        int threshold = cfg.getToolBatchThresholdBytes();
        double safety = cfg.getToolBatchSafetyRatio();

        int approxBytes = estimateToolInfosSize(tools);
        // A single call is used when batching is off or the estimate is at or under the threshold.
        if (!enableBatching || approxBytes <= threshold) {
            ToolBatchReport rep = dispatcher.registerToolsAsync(packageName, tools).join();
            // The whole list counts only if the confirmed count equals the list size; a partial
            // success adds nothing. Only the count is compared, not the names.
            if (rep != null && rep.successTools != null && rep.successTools.size() == tools.size()) {
                succeeded.addAll(tools);
            }
            return succeeded;
        }

        // Example: 10 tools estimated at 20000 against a threshold of 8000 with ratio 0.8 give
        // batches of 3, sent as 3, 3, 3 and 1.
        int batchSize = suggestBatchSize(tools.size(), approxBytes, threshold, safety);
        for (int offset = 0; offset < tools.size(); ) {
            int end = Math.min(offset + batchSize, tools.size());
            // Copies the slice so the list handed to the dispatcher does not depend on the
            // caller's list.
            List<ToolInfo> batch = new ArrayList<>(tools.subList(offset, end));
            ToolBatchReport rep = dispatcher.registerToolsAsync(packageName, batch).join();
            // The first empty or partial batch stops the loop; earlier batches remain in the
            // result and later ones are never sent.
            if (rep == null || rep.successTools == null || rep.successTools.isEmpty()) {
                break;
            }
            if (rep.successTools.size() != batch.size()) {
                break;
            }
            succeeded.addAll(batch);
            // The offset moves only after a full success, so the loop ends either by a break or
            // once every tool has been sent.
            offset = end;
        }
        return succeeded;
    }

    // 粗略估算工具清单载荷大小，用于触发分批策略。
    private int estimateToolInfosSize(final List<ToolInfo> toolInfoList) {
        // Counts characters of the name and description, not encoded bytes, plus fixed constants
        // per parameter, annotation, return info and tool.
        int totalBytes = 0;
        for (ToolInfo toolInfo : toolInfoList) {
            totalBytes += safeLen(toolInfo.name) + safeLen(toolInfo.description) + (toolInfo.parameters != null ? toolInfo.parameters.size() * ValidationConstants.PARAMETER_BASE_BYTES : 0) + (toolInfo.annotation != null ? ValidationConstants.ANNOTATION_BASE_BYTES : 0) + (toolInfo.returnInfo != null ? ValidationConstants.RETURN_INFO_BASE_BYTES : 0) + ValidationConstants.TOOL_BASE_BYTES;
        }
        return totalBytes;
    }

    // 安全长度：null 视为 0。
    private int safeLen(final String s) {
        return s == null ? 0 : s.length();
    }

    // 基于估算值与阈值计算批量大小。
    private int suggestBatchSize(final int totalItems,
            final int approxBytes,
            final int thresholdBytes,
            final double safetyRatio) {
        // Zero or one item always yields a batch size of 1.
        if (totalItems <= 1) return 1;
        // Max with 1 prevents division by zero when the estimate is 0.
        double ratio = thresholdBytes * safetyRatio / Math.max(approxBytes, 1);
        int suggested = (int) Math.max(1, Math.floor(totalItems * ratio));
        // Clamps the result to the range 1 to totalItems.
        return Math.min(totalItems, Math.max(1, suggested));
    }
}
