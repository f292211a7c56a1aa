/*
 * Wraps one McpClient built directly over a new McpContext and serves as both its IServerLifecycle
 * and its IToolExecutionListener. It appends each state, ready client and execution event to lists
 * that tests poll with await. start must run before connect, and each start replaces context and
 * client. Service records each tool batch it receives; it can let skip calls through, refuse the
 * next refuse calls, or delay each call by delayMs. Calc supplies tools, two of which the tests
 * expect the SDK to leave unpublished.
 */
package com.velvevia.mcp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.velvevia.mcp.client.McpClient;
import com.velvevia.mcp.client.listener.IToolExecutionListener;
import com.velvevia.mcp.config.ClientConfig;
import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.connection.ConnectionState;
import com.velvevia.mcp.core.McpContext;
import com.velvevia.mcp.data.ToolBatchReport;
import com.velvevia.mcp.data.ToolInfo;
import com.velvevia.mcp.data.ToolResult;
import com.velvevia.mcp.protocol.annotations.McpParam;
import com.velvevia.mcp.protocol.annotations.McpTool;
import com.velvevia.mcp.service.IServerLifecycle;
import com.velvevia.mcpservice.McpServiceStandIn;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A client over a fresh McpContext, recording what its lifecycle and listener hear. */
public final class Harness implements IServerLifecycle, IToolExecutionListener {
    public final Application app = RuntimeEnvironment.getApplication();
    public final String pkg = app.getPackageName();
    /**
     * Copy-on-write lists, since the SDK's callbacks can add entries while the test thread reads
     * them in await.
     */
    public final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    public final List<McpClient> ready = new CopyOnWriteArrayList<>();
    public final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Null until start runs; the test teardown checks client for null.
     */
    public McpContext context;
    public McpClient client;

    public Harness start(ClientConfig clientConfig, McpConfig mcpConfig) {
        context = new McpContext(app, pkg, clientConfig, mcpConfig, null);
        client = new McpClient(context, this);
        // The lifecycle goes in through the constructor and the listener through this setter, so
        // both point at this object.
        client.setToolExecutionListener(this);
        return this;
    }

    /** Connects to an installed service and waits until the app's callback is registered. */
    public Harness connect(McpServiceStandIn service) {
        // connect returns before the bind completes; the wait ends once the service holds this
        // package's callback.
        client.connect();
        await(() -> service.hasCallback(pkg));
        return this;
    }

    public static McpConfig quickRetries() {
        // Zero initial delays make retries immediate; the retry counts stay at their defaults of
        // 2.
        return new McpConfig.Builder()
                .toolRegisterRetryInitialMs(0).clientRegisterRetryInitialMs(0).build();
    }

    /** Runs the main looper, where Android delivers the service connection, until done. */
    public static void await(BooleanSupplier done) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            // AssertionError is unchecked, so await can be called without a throws clause, and a
            // timeout fails the test.
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void onStateChanged(@NonNull ConnectionState state) { states.add(state); }

    @Override
    public void onClientReady(@NonNull McpClient c) { ready.add(c); }

    @Override
    public void onBeforeExecute(@NonNull String tool, @NonNull Bundle args) { heard.add("before " + tool); }

    @Override
    public void onAfterExecute(@NonNull String tool, @NonNull Bundle args, @NonNull ToolResult r, long ms) {
        // For example "after calc.add 12" when a=2 and b falls back to 10.
        heard.add("after " + tool + " " + r.content);
    }

    @Override
    public void onExecuteError(@NonNull String tool, @NonNull Bundle args, @NonNull Throwable e, long ms) {
        heard.add("error " + tool + " " + e.getMessage());
    }

    /** The service's stand-in, counting the tool batches it is sent and refusing a few after skip. */
    public static class Service extends McpServiceStandIn {
        public final List<List<ToolInfo>> batches = new CopyOnWriteArrayList<>();
        /**
         * volatile because the test thread sets these while registerTools may run on another
         * thread.
         */
        public volatile int skip;
        public volatile int refuse;
        public volatile long delayMs;

        @Override
        public ToolBatchReport registerTools(String packageName, List<ToolInfo> tools) {
            // Recorded before the delay and the refusal, so every attempt counts, refused ones
            // included.
            batches.add(new ArrayList<>(tools));
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            // Skips are used first. With skip 1 and refuse 1, the first call registers, the second
            // gets the empty report, and later calls register.
            if (skip > 0) {
                skip--;
            } else if (refuse > 0) {
                refuse--;
                // Only successTools is set, so the report accepts nothing.
                ToolBatchReport none = new ToolBatchReport();
                none.successTools = new ArrayList<>();
                return none;
            }
            return super.registerTools(packageName, tools);
        }
    }

    /** The app's tools. */
    public static class Calc {
        @McpTool(name = "calc.add", description = "Adds two numbers.", returnDescription = "The sum",
                readOnlyHint = true, destructiveHint = false)
        public long add(@McpParam(name = "a", description = "First") long a,
                        @McpParam(name = "b", description = "Second", required = false, defaultValue = "10") int b) {
            return a + b;
        }

        /**
         * With no name given, the tool is published as echo, the method name.
         */
        @McpTool(description = "Echoes its arguments.")
        public String[] echo(@McpParam(name = "text", description = "Text") String text,
                             @McpParam(name = "flag", description = "Flag") boolean flag,
                             @McpParam(name = "ratio", description = "Ratio") Double ratio) {
            return new String[] {text, String.valueOf(flag), String.valueOf(ratio)};
        }

        /**
         * The exception reaches the service as TOOL_EXECUTION_ERROR, and the listener hears its
         * message "boom".
         */
        @McpTool(name = "calc.fail")
        public String fail() {
            throw new IllegalStateException("boom");
        }

        /**
         * The tests expect neither calc.map, with its Map parameter, nor calc.object, with its
         * Object return, among the published tools.
         */
        @McpTool(name = "calc.map")
        public int map(Map<String, String> unsupported) {
            return 0;
        }

        @McpTool(name = "calc.object")
        public Object object() {
            return null;
        }
    }
}
