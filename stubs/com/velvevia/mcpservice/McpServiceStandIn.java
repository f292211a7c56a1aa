/*
 * Stand-in for the MCP service app (package com.velvevia.mcpservice), another program that this
 * machine can't have. It is a small working IMcpService binder: it keeps each app's callback and
 * published tools, answers batch reports, and calls an app's tools back in the agent's place.
 * install() puts it into Robolectric, which stands in for Android, for the service intent.
 */
package com.velvevia.mcpservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.velvevia.mcp.IMcpCallback;
import com.velvevia.mcp.IMcpService;
import com.velvevia.mcp.common.McpStatus;
import com.velvevia.mcp.data.ToolBatchReport;
import com.velvevia.mcp.data.ToolFailureInfo;
import com.velvevia.mcp.data.ToolInfo;
import com.velvevia.mcp.data.ToolResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class McpServiceStandIn extends IMcpService.Stub {
    public static final String PACKAGE = "com.velvevia.mcpservice";
    public static final String ACTION = "com.velvevia.mcp.action.McpService";

    private final Map<String, IMcpCallback> mCallbacks = new ConcurrentHashMap<>();
    private final Map<String, Map<String, ToolInfo>> mTools = new ConcurrentHashMap<>();

    /** Installs the service package in Robolectric and answers its bind intent with this binder. */
    public static <T extends McpServiceStandIn> T install(Application app, T service) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PACKAGE, PACKAGE + ".McpService"), service);
        return service;
    }

    @Override
    public boolean registerMcp(String packageName, IMcpCallback callback) {
        mCallbacks.put(packageName, callback);
        return true;
    }

    @Override
    public boolean unregisterMcp(String packageName) {
        return mCallbacks.remove(packageName) != null;
    }

    @Override
    public ToolBatchReport registerTools(String packageName, List<ToolInfo> tools) {
        Map<String, ToolInfo> held = toolsOf(packageName);
        ToolBatchReport report = newReport(tools.size());
        for (ToolInfo tool : tools) {
            if (tool == null || tool.name == null || tool.name.isEmpty()) {
                report.failedTools.add(failure(null, McpStatus.INVALID_ARGUMENT, "tool has no name"));
            } else {
                held.put(tool.name, tool);
                report.successTools.add(tool.name);
            }
        }
        return report;
    }

    @Override
    public ToolBatchReport unregisterTools(String packageName, List<String> toolNames) {
        Map<String, ToolInfo> held = toolsOf(packageName);
        ToolBatchReport report = newReport(toolNames.size());
        for (String name : toolNames) {
            if (name != null && held.remove(name) != null) {
                report.successTools.add(name);
            } else {
                report.failedTools.add(failure(name, McpStatus.TOOL_NOT_FOUND, "tool not registered"));
            }
        }
        return report;
    }

    @Override
    public List<String> getToolNames(String packageName) {
        return new ArrayList<>(toolsOf(packageName).keySet());
    }

    /** Whether the app has registered its callback. */
    public boolean hasCallback(String packageName) {
        return mCallbacks.containsKey(packageName);
    }

    /** In the agent's place: runs an app's tool through the callback that the app registered. */
    public ToolResult executeTool(String packageName, String toolName, Bundle arguments)
            throws RemoteException {
        IMcpCallback callback = mCallbacks.get(packageName);
        if (callback == null) {
            throw new IllegalStateException("no callback registered for " + packageName);
        }
        return callback.executeTool(toolName, arguments);
    }

    private Map<String, ToolInfo> toolsOf(String packageName) {
        return mTools.computeIfAbsent(packageName, k -> new ConcurrentHashMap<>());
    }

    private static ToolBatchReport newReport(int total) {
        ToolBatchReport report = new ToolBatchReport();
        report.totalCount = total;
        report.successTools = new ArrayList<>();
        report.failedTools = new ArrayList<>();
        return report;
    }

    private static ToolFailureInfo failure(String toolName, McpStatus status, String message) {
        ToolFailureInfo info = new ToolFailureInfo();
        info.toolName = toolName;
        info.errorCode = status.getCode();
        info.errorMessage = message;
        return info;
    }
}
