/*
 * Holds an immutable summary of one tool batch. The Builder copies a ToolBatchReport's count and
 * lists, treating a null report or a null list as empty, and build wraps those copies in
 * unmodifiable views. toString renders each failure by name and message for logs.
 */
package com.velvevia.mcp.client.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvevia.mcp.data.ToolBatchReport;
import com.velvevia.mcp.data.ToolFailureInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a tool batch came to: the names the service accepted and the tools it refused.
 */
public final class ToolBatchResult {
    /**
     * Taken as the report states it, not derived from the sizes of the two lists.
     */
    private final int mTotalCount;
    @NonNull private final List<String> mSuccessTools;
    @NonNull private final List<ToolFailureInfo> mFailedTools;

    private ToolBatchResult(final Builder builder) {
        mTotalCount = builder.totalCount;
        // The builder has no way to change its lists after construction, so these views stay
        // fixed.
        mSuccessTools = Collections.unmodifiableList(builder.successTools);
        mFailedTools = Collections.unmodifiableList(builder.failedTools);
    }

    @NonNull
    public static ToolBatchResult empty() {
        // A null report yields a total of 0 and two empty lists.
        return new Builder(null).build();
    }

    public int getTotalCount() { return mTotalCount; }
    @NonNull public List<String> getSuccessTools() { return mSuccessTools; }
    @NonNull public List<ToolFailureInfo> getFailedTools() { return mFailedTools; }

    @NonNull
    @Override
    public String toString() {
        final List<String> failed = new ArrayList<>();
        for (ToolFailureInfo f : mFailedTools) {
            // A failure for tool nope with message m shows as "nope (m)".
            failed.add(f.toolName + " (" + f.errorMessage + ")");
        }
        return "ToolBatchResult{total=" + mTotalCount + ", success=" + mSuccessTools
                + ", failed=" + failed + "}";
    }

    public static final class Builder {
        private final int totalCount;
        private final List<String> successTools = new ArrayList<>();
        private final List<ToolFailureInfo> failedTools = new ArrayList<>();

        /** The report or its lists may be null; they count as empty. */
        public Builder(@Nullable final ToolBatchReport report) {
            totalCount = report != null ? report.totalCount : 0;
            if (report != null && report.successTools != null) {
                successTools.addAll(report.successTools);
            }
            if (report != null && report.failedTools != null) {
                failedTools.addAll(report.failedTools);
            }
        }

        @NonNull
        public ToolBatchResult build() {
            return new ToolBatchResult(this);
        }
    }
}
