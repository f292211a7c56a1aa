/*
 * Exercises McpClient against Harness.Service under Robolectric. It covers building through Mcp,
 * connecting, reconnecting after install or loss, failing to bind, publishing tools with their
 * info, retrying refusals, batching, timeouts, unregistering, executing tools through the app's
 * callback, and tearing down on disconnect. Each test gets its own Harness, and tearDown
 * disconnects whatever client it started so the client's executors stop. Most tests go through
 * connected, which installs the service before the client starts so the bind finds it.
 */
package com.velvevia.mcp;

import static com.velvevia.mcp.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.velvevia.mcp.client.model.ToolBatchResult;
import com.velvevia.mcp.common.McpStatus;
import com.velvevia.mcp.common.Result;
import com.velvevia.mcp.config.ClientConfig;
import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.connection.ConnectionState;
import com.velvevia.mcp.core.Mcp;
import com.velvevia.mcp.data.ToolInfo;
import com.velvevia.mcp.data.ToolResult;
import com.velvevia.mcpservice.McpServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class McpClientTest {
    /**
     * JUnit makes a new instance per test, so h is fresh each time.
     */
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        if (h.client != null) h.client.disconnect();
    }

    private Harness.Service connected(McpConfig config) {
        Harness.Service service = McpServiceStandIn.install(h.app, new Harness.Service());
        // Waits until the service holds the callback, so the calls that follow reach a bound
        // service.
        h.start(ClientConfig.defaultConfig(), config).connect(service);
        return service;
    }

    private static List<Object> calc() {
        return Collections.singletonList(new Harness.Calc());
    }

    @Test
    public void buildStartsOneClientThatPublishesTheInitialToolsAndCallback() {
        Harness.Service service = McpServiceStandIn.install(h.app, new Harness.Service());
        // A builder with no serverLifecycle fails at build.
        assertThrows(IllegalStateException.class, () -> Mcp.newBuilder(h.app).build());

        Mcp.newBuilder(h.app)
                .serverLifecycle(h)
                .clientConfig(ClientConfig.defaultConfig())
                .mcpConfig(McpConfig.defaultConfig())
                .setTools(calc())
                .setToolExecutionListener(h)
                .setCallbackExecutor(Executors.newSingleThreadExecutor())
                .build();
        await(() -> !h.ready.isEmpty() && h.states.size() == 2 && service.hasCallback(h.pkg)
                && service.getToolNames(h.pkg).contains("calc.add"));
        assertEquals(Arrays.asList(ConnectionState.CONNECTING, ConnectionState.CONNECTED), h.states);
        // echo is published under its method name, and calc.map and calc.object are left out.
        assertEquals(new HashSet<>(Arrays.asList("calc.add", "echo", "calc.fail")),
                new HashSet<>(service.getToolNames(h.pkg)));

        Mcp.newBuilder(h.app).serverLifecycle(h).build();
        await(() -> h.ready.size() == 2);
        // A second build in the same process gives back the client already running.
        assertSame(h.ready.get(0), h.ready.get(1));
    }

    @Test
    public void missingServiceReconnectsOnceInstalledAndRepublishesAfterLoss() throws Exception {
        // Short backoffs make the reconnect after install happen well within the await deadline.
        h.start(new ClientConfig.Builder().initialBackoffMs(20).maxBackoffMs(40).build(),
                McpConfig.defaultConfig());
        h.client.connect();
        await(() -> !h.states.isEmpty());
        // With no service installed, the first state is UNINSTALL rather than CONNECTING.
        assertEquals(ConnectionState.UNINSTALL, h.states.get(0));

        Harness.Service service = McpServiceStandIn.install(h.app, new Harness.Service());
        // There is no second connect call: auto-reconnect picks up the newly installed service.
        await(() -> h.states.contains(ConnectionState.CONNECTED) && service.hasCallback(h.pkg));
        assertEquals(1, h.ready.size());
        h.client.registerToolAsync(new Harness.Calc()).get();
        assertEquals(1, service.batches.size());

        ((ServiceConnection) h.context.getConnectionManager())
                .onServiceDisconnected(new ComponentName(McpServiceStandIn.PACKAGE, "McpService"));
        // The simulated loss yields DISCONNECTED, then a second onClientReady once reconnected.
        await(() -> h.ready.size() == 2 && h.states.contains(ConnectionState.DISCONNECTED));
        h.client.registerToolAsync(new Harness.Calc()).get();
        // The same tools are sent again, unlike a repeat registration without a loss, so the loss
        // resets the client's record of what it has published.
        assertEquals(2, service.batches.size());
    }

    @Test
    public void serviceThatCannotBeBoundReportsFailed() {
        McpServiceStandIn.install(h.app, new Harness.Service());
        // Makes binding to the service's action fail.
        shadowOf(h.app).declareActionUnbindable(McpServiceStandIn.ACTION);
        // autoReconnect is off, so the states stop at FAILED instead of retrying.
        h.start(new ClientConfig.Builder().autoReconnect(false).build(), McpConfig.defaultConfig());
        h.client.connect();
        await(() -> h.states.size() == 2);
        assertEquals(Arrays.asList(ConnectionState.CONNECTING, ConnectionState.FAILED), h.states);
    }

    @Test
    public void registerPublishesEachSupportedToolWithItsInfo() throws Exception {
        Harness.Service service = connected(McpConfig.defaultConfig());
        Result<ToolBatchResult> result = h.client.registerToolAsync(new Harness.Calc()).get();

        assertTrue(result.isSuccess());
        assertEquals(new HashSet<>(Arrays.asList("calc.add", "echo", "calc.fail")),
                new HashSet<>(result.getData().getSuccessTools()));
        // The total counts only the three supported tools.
        assertEquals(3, result.getData().getTotalCount());
        ToolInfo add = null;
        // The info is read from what the service received in the first batch.
        for (ToolInfo sent : service.batches.get(0)) if (sent.name.equals("calc.add")) add = sent;
        assertEquals(h.pkg, add.packageName);
        assertEquals("Adds two numbers.", add.description);
        assertEquals("a", add.parameters.get(0).name);
        // javaType is the parameter's Java type name, and defaultValue stays the annotation's
        // string.
        assertEquals("long", add.parameters.get(0).javaType);
        assertEquals("10", add.parameters.get(1).defaultValue);
        assertFalse(add.parameters.get(1).required);
        assertEquals("The sum", add.returnInfo.description);
        // No promptMessageContent was given, so the default text applies.
        assertEquals("text", add.returnInfo.promptMessageContent);
        assertTrue(add.annotation.readOnlyHint);
        assertFalse(add.annotation.destructiveHint);
    }

    @Test
    public void registerSendsOnlyUnpublishedToolsAndRetriesRefusals() throws Exception {
        Harness.Service service = connected(Harness.quickRetries());
        // The first attempt is refused and the retry accepted, hence two batches for three
        // successes.
        service.refuse = 1;
        Result<ToolBatchResult> first = h.client.registerToolAsync(calc()).get();
        assertEquals(3, first.getData().getSuccessTools().size());
        assertEquals(2, service.batches.size());

        Result<ToolBatchResult> again = h.client.registerToolAsync(calc()).get();
        // A new Calc with the same tool names counts as already published: nothing is sent and the
        // success list is empty.
        assertTrue(again.getData().getSuccessTools().isEmpty());
        assertEquals(2, service.batches.size());
    }

    @Test
    public void registerResultKeepsToolsConfirmedBeforeAClientRetry() throws Exception {
        Harness.Service service = connected(new McpConfig.Builder().toolBatchThresholdBytes(400)
                .toolRegisterRetryInitialMs(0).clientRegisterRetryInitialMs(0).build());
        // With a 400-byte threshold each tool travels alone. One batch goes through and the next
        // is refused once, yet the result must still list all three as successes with no failures.
        service.skip = 1;
        service.refuse = 1;
        ToolBatchResult result = h.client.registerToolAsync(calc()).get().getData();
        assertEquals(3, result.getTotalCount());
        assertEquals(3, result.getSuccessTools().size());
        assertTrue(result.getFailedTools().isEmpty());
    }

    @Test
    public void registerReportsFailuresOnceRetriesRunOut() throws Exception {
        Harness.Service service = connected(Harness.quickRetries());
        // Nine refusals cover every attempt the default retry counts allow.
        service.refuse = 9;
        ToolBatchResult result = h.client.registerToolAsync(calc()).get().getData();
        assertTrue(result.getSuccessTools().isEmpty());
        assertEquals(3, result.getFailedTools().size());
        // Three registry attempts (two retries) in each of three passes: the first and two client retries.
        assertEquals(9, service.batches.size());
        // Tools the service never accepted are dropped from the local provider too.
        assertTrue(h.context.getToolProvider().getAllToolNames().isEmpty());
    }

    @Test
    public void registerSplitsLargeSetsIntoBatchesAndLogsEachToolWhenVerbose() throws Exception {
        // Clears earlier log entries so only this test's are counted.
        ShadowLog.clear();
        Harness.Service service = connected(new McpConfig.Builder()
                .toolBatchThresholdBytes(400).verboseLogEnabled(true).build());
        Result<ToolBatchResult> result = h.client.registerToolAsync(calc()).get();

        assertEquals(3, result.getData().getSuccessTools().size());
        // Three batches for three tools, and one log entry per tool because verbose logging is on.
        assertEquals(3, service.batches.size());
        assertEquals(3, service.getToolNames(h.pkg).size());
        assertEquals(3, ShadowLog.getLogsForTag("MCP-SDK-ToolInfoLogger").size());
    }

    @Test
    public void callsFailWhileDisconnectedOrPastTheRpcTimeout() throws Exception {
        h.start(ClientConfig.defaultConfig(), McpConfig.defaultConfig());
        // Before any connect, each call completes with SERVICE_DISCONNECTED instead of throwing or
        // waiting.
        assertEquals(McpStatus.SERVICE_DISCONNECTED, h.client.registerToolAsync(calc()).get().getStatus());
        assertEquals(McpStatus.SERVICE_DISCONNECTED, h.client.getToolNamesAsync().get().getStatus());
        assertEquals(McpStatus.SERVICE_DISCONNECTED,
                h.client.unregisterToolsAsync(Arrays.asList("calc.add")).get().getStatus());
        // Stops the first client before start replaces it in the harness.
        h.client.disconnect();

        Harness.Service service = McpServiceStandIn.install(h.app, new Harness.Service());
        h.start(new ClientConfig.Builder().rpcTimeoutMs(100).build(), McpConfig.defaultConfig())
                .connect(service);
        // An empty list is a success, not an error.
        Result<ToolBatchResult> empty = h.client.registerToolAsync(new ArrayList<>()).get();
        assertTrue(empty.isSuccess());
        assertEquals(0, empty.getData().getTotalCount());
        service.delayMs = 500;
        // The 500 ms delay in registerTools outlasts the 100 ms RPC timeout, so the call fails
        // with CONNECTION_TIMEOUT.
        assertEquals(McpStatus.CONNECTION_TIMEOUT, h.client.registerToolAsync(calc()).get().getStatus());
    }

    @Test
    public void unregisterRemovesToolsAndListsTheRest() throws Exception {
        Harness.Service service = connected(McpConfig.defaultConfig());
        h.client.registerToolAsync(calc()).get();

        ToolBatchResult result =
                h.client.unregisterToolsAsync(Arrays.asList("echo", "nope")).get().getData();
        assertEquals(Collections.singletonList("echo"), result.getSuccessTools());
        assertEquals("nope", result.getFailedTools().get(0).toolName);
        assertEquals(new HashSet<>(Arrays.asList("calc.add", "calc.fail")),
                new HashSet<>(h.client.getToolNamesAsync().get().getData()));
        // The removal reaches both the local provider and the service, which keeps two of the
        // three names.
        assertFalse(h.context.getToolProvider().getAllToolNames().contains("echo"));
        assertEquals(2, service.getToolNames(h.pkg).size());
    }

    @Test
    public void serviceRunsToolsThroughTheCallbackAndTheListenerHearsIt() throws Exception {
        Harness.Service service = connected(McpConfig.defaultConfig());
        h.client.registerToolAsync(calc()).get();

        Bundle args = new Bundle();
        // a is put as a long to match the long parameter; b is left out, so 2 + 10 gives "12".
        args.putLong("a", 2);
        ToolResult sum = service.executeTool(h.pkg, "calc.add", args);
        assertTrue(sum.isSuccess);
        assertEquals("12", sum.content);
        assertEquals("text", sum.contentType);
        assertEquals("long", sum.javaType);

        // Null arguments are accepted; an unregistered name gives TOOL_NOT_FOUND, code 2003.
        ToolResult missing = service.executeTool(h.pkg, "calc.nope", null);
        assertEquals(McpStatus.TOOL_NOT_FOUND.getCode(), missing.errorCode);
        ToolResult failed = service.executeTool(h.pkg, "calc.fail", new Bundle());
        assertEquals(McpStatus.TOOL_EXECUTION_ERROR.getCode(), failed.errorCode);
        // For each of the three calls the listener hears before first, then after on success or
        // error on failure, including for the unknown tool.
        assertEquals(Arrays.asList("before calc.add", "after calc.add 12",
                "before calc.nope", "error calc.nope Tool not found: calc.nope",
                "before calc.fail", "error calc.fail boom"), h.heard);
    }

    @Test
    public void disconnectUnregistersUnbindsAndStops() throws Exception {
        Harness.Service service = connected(McpConfig.defaultConfig());
        h.client.disconnect();
        await(() -> h.states.contains(ConnectionState.DISCONNECTED) && !service.hasCallback(h.pkg));
        // Besides removing the callback, disconnect shuts down the executor and the scheduler and
        // clears the connection's service.
        assertTrue(h.context.getExecutorService().isShutdown());
        assertTrue(h.context.getScheduler().isShutdown());
        assertNull(h.context.getConnectionManager().getService());
    }
}
