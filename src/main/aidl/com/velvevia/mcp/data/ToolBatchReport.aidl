package com.velvevia.mcp.data;

import com.velvevia.mcp.data.ToolFailureInfo;

/** The service's answer to a batch of tools. */
parcelable ToolBatchReport {
    int totalCount;
    List<String> successTools;
    List<ToolFailureInfo> failedTools;
}
