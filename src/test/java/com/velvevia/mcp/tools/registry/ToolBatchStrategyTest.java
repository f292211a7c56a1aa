/*
 * Checks ToolBatchStrategy.registerWithStrategy, which sends tools to the Harness service through
 * an RpcDispatcher and returns those the service confirmed. With batching on and the tools above
 * the byte threshold, they go in batches, and registration stops at the first batch not fully
 * confirmed. Otherwise one call is all or nothing. service.batches records each call the service
 * received and is shared by both registrations in a test.
 */
package com.velvevia.mcp.tools.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvevia.mcp.Harness;
import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.data.ToolInfo;
import com.velvevia.mcp.transport.rpc.RpcDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolBatchStrategyTest {
    private final Harness.Service service = new Harness.Service();
    /**
     * Runnable::run executes dispatched work on the calling thread, so the results are in place
     * when register returns.
     */
    private final RpcDispatcher dispatcher = new RpcDispatcher(service, Runnable::run);

    /** Tools of about 66 estimated bytes each; the service refuses one named "". */
    private static List<ToolInfo> tools(String... names) {
        List<ToolInfo> list = new ArrayList<>();
        for (String name : names) {
            ToolInfo t = new ToolInfo();
            t.name = name;
            list.add(t);
        }
        return list;
    }

    private List<ToolInfo> register(List<ToolInfo> tools, McpConfig config) {
        return new ToolBatchStrategy().registerWithStrategy(dispatcher, "app", tools, config);
    }

    @Test
    public void batchesStopAtTheFirstUnconfirmedBatch() {
        List<ToolInfo> tools = tools("t1", "t2", "t3", "", "t5", "t6");
        // At 200 bytes the batches hold two tools: [t1, t2] is confirmed, [t3, ""] fails on the
        // unnamed tool, and t5 and t6 are never sent.
        List<ToolInfo> ok = register(tools, new McpConfig.Builder().toolBatchThresholdBytes(200).build());
        assertEquals(tools.subList(0, 2), ok);
        assertEquals(2, service.batches.size());
        assertEquals(2, service.batches.get(0).size());
    }

    @Test
    public void oneCallIsAllOrNothingUnderTheThresholdOrWithBatchingOff() {
        // With batching off, all three go in one call despite the 1-byte threshold.
        McpConfig off = new McpConfig.Builder().toolBatchingEnabled(false).toolBatchThresholdBytes(1).build();
        assertEquals(3, register(tools("t1", "t2", "t3"), off).size());
        // Under the default threshold both tools go in one call, so the "" failure also drops t4;
        // the two registrations give two recorded calls.
        assertTrue(register(tools("t4", ""), McpConfig.defaultConfig()).isEmpty());
        assertEquals(2, service.batches.size());
    }
}
