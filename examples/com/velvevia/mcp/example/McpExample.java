/*
 * Drives the SDK end to end under Robolectric. It installs McpServiceStandIn in the test
 * application, builds a client with Mcp.newBuilder, and waits until the client is ready and the
 * service holds both NoteTools tools for this package. It then has the service execute tools with
 * full, partial and unknown arguments, prints each ToolResult, unregisters notes.cover and
 * disconnects. The lifecycle callbacks complete two futures that the steps wait on. Every wait
 * goes through await, which pumps the main looper because the service connection is delivered
 * there.
 */
package com.velvevia.mcp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.velvevia.mcp.client.McpClient;
import com.velvevia.mcp.client.listener.IToolExecutionListener;
import com.velvevia.mcp.connection.ConnectionState;
import com.velvevia.mcp.core.Mcp;
import com.velvevia.mcp.data.ToolResult;
import com.velvevia.mcp.protocol.Prompt;
import com.velvevia.mcp.protocol.annotations.McpParam;
import com.velvevia.mcp.protocol.annotations.McpTool;
import com.velvevia.mcp.service.IServerLifecycle;
import com.velvevia.mcpservice.McpServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * The app's part: builds the client, publishes two tools to the MCP service (here its stand-in in
 * stubs/, under Robolectric), has the service run them, then unregisters one and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class McpExample {

    /** The app's tools. */
    public static class NoteTools {
        /**
         * b is optional with default "10", so a call that leaves it out adds 10. The tests show
         * calc.add with only a=2 coming to 12, and math.add(a=2) below takes the same path.
         */
        @McpTool(name = "math.add", description = "Adds two numbers.")
        public int add(@McpParam(name = "a", description = "The first number.") int a,
                       @McpParam(name = "b", description = "The second number.",
                               required = false, defaultValue = "10") int b) {
            return a + b;
        }

        /**
         * promptMessageContent "image" makes the result's content type image instead of the
         * default text.
         */
        @McpTool(name = "notes.cover", description = "The cover image of a note.",
                promptMessageContent = "image", readOnlyHint = true)
        public String cover(@McpParam(name = "id", description = "The note's id.") String id) {
            return Prompt.image("content://notes/" + id + "/cover.png", "image/png");
        }
    }

    @Test
    public void run() throws Exception {
        // pkg is the key under which the service keeps this app's callback and tools, so every
        // service call below passes it.
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // 1. Install the service's stand-in and start the client.
        McpServiceStandIn service = McpServiceStandIn.install(app, new McpServiceStandIn());
        CompletableFuture<McpClient> ready = new CompletableFuture<>();
        CompletableFuture<Void> disconnected = new CompletableFuture<>();
        // build starts the client and connects it, with no separate connect call. McpClientTest
        // shows that a builder without serverLifecycle throws IllegalStateException, and that a
        // second build in the same process hands back the same client.
        Mcp.newBuilder(app)
                .serverLifecycle(new IServerLifecycle() {
                    @Override
                    public void onStateChanged(@NonNull ConnectionState state) {
                        System.out.println("state: " + state);
                        if (state == ConnectionState.DISCONNECTED) disconnected.complete(null);
                    }

                    @Override
                    public void onClientReady(@NonNull McpClient client) {
                        System.out.println("client ready");
                        ready.complete(client);
                    }
                })
                .setTools(Collections.singletonList(new NoteTools()))
                .setToolExecutionListener(new IToolExecutionListener() {
                    @Override
                    public void onBeforeExecute(@NonNull String tool, @NonNull Bundle args) {
                        System.out.println("listener: before " + tool + " " + args);
                    }

                    @Override
                    public void onAfterExecute(@NonNull String tool, @NonNull Bundle args,
                                               @NonNull ToolResult result, long durationMs) {
                        System.out.println("listener: after " + tool + " in " + durationMs + " ms");
                    }

                    @Override
                    public void onExecuteError(@NonNull String tool, @NonNull Bundle args,
                                               @NonNull Throwable error, long durationMs) {
                        System.out.println("listener: error " + tool + ": " + error.getMessage());
                    }
                })
                .build();
        // Without pumping the main looper the connection is never delivered and onClientReady
        // never runs.
        await(ready::isDone);
        McpClient client = ready.get();
        // A ready client does not yet mean the tools are published, so this waits until the
        // service holds the callback and both names before executing anything.
        await(() -> service.hasCallback(pkg) && service.getToolNames(pkg).size() == 2);

        // 2. The names the service holds for this app.
        System.out.println("tool names: " + client.getToolNamesAsync().get());

        // 3. The service runs the tools.
        Bundle args = new Bundle();
        args.putInt("a", 2);
        args.putInt("b", 3);
        print("math.add(a=2, b=3)", service.executeTool(pkg, "math.add", args));
        // Removing b from the same Bundle lets the default of 10 apply, giving 12 instead of the 5
        // above.
        args.remove("b");
        print("math.add(a=2)", service.executeTool(pkg, "math.add", args));
        Bundle id = new Bundle();
        id.putString("id", "42");
        print("notes.cover(id=42)", service.executeTool(pkg, "notes.cover", id));
        // No tool has this name, so the result carries TOOL_NOT_FOUND's code 2003 and the
        // listener's onExecuteError runs.
        print("notes.delete", service.executeTool(pkg, "notes.delete", new Bundle()));

        // 4. Unregister one tool, then disconnect.
        System.out.println("unregister: " + client.unregisterToolsAsync(Arrays.asList("notes.cover")).get());
        System.out.println("tool names: " + client.getToolNamesAsync().get());
        // Disconnect also removes the app's callback from the service and shuts down the client's
        // executors, as McpClientTest checks.
        client.disconnect();
        await(disconnected::isDone);
    }

    private static void print(String call, ToolResult r) {
        System.out.println(call + " -> success=" + r.isSuccess + ", contentType=" + r.contentType
                + ", content=" + r.content + ", errorCode=" + r.errorCode
                + ", errorMessage=" + r.errorMessage);
    }

    /** Runs the main looper, where Android delivers the service connection, until done. */
    private static void await(BooleanSupplier done) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new TimeoutException();
            // idle runs the tasks already queued on the main looper, including the connection
            // callbacks; the sleep then gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
