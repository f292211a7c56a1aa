/*
 * Runs tools through McpContext's ToolExecutor with the Harness.Calc tool registered, checking how
 * Bundle arguments map onto tool parameters and how results are written as JSON. A missing key
 * takes the parameter's default, a key holding null takes the type's zero value, and values of
 * another type are converted through their text. Bad conversions, unknown names and throwing tools
 * come back as failed ToolResults carrying a status code. The last test shows that McpConfig's
 * JSON settings reach JsonSerializer, whose setup is static, so tearDown reinitialises it after
 * shutting the context down.
 */
package com.velvevia.mcp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.velvevia.mcp.Harness;
import com.velvevia.mcp.common.McpStatus;
import com.velvevia.mcp.config.ClientConfig;
import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.core.McpContext;
import com.velvevia.mcp.data.ToolResult;
import com.velvevia.mcp.utils.JsonSerializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolExecutorTest {
    /**
     * Each test starts with a default-config context; resultJsonFollowsMcpConfig swaps in another
     * one.
     */
    private McpContext context = context(McpConfig.defaultConfig());

    private static McpContext context(McpConfig config) {
        McpContext context = new McpContext(RuntimeEnvironment.getApplication(), "app",
                ClientConfig.defaultConfig(), config, null);
        context.getToolProvider().registerTool(new Harness.Calc());
        return context;
    }

    @After
    public void tearDown() {
        context.shutdown();
        // JsonSerializer's setup outlives the context, so it is reinitialised here to keep one
        // test's config from reaching the next.
        JsonSerializer.init(null);
    }

    private String run(String tool, Bundle args) {
        ToolResult result = context.getToolExecutor().executeTool(tool, args);
        return result.content;
    }

    @Test
    public void missingKeysTakeTheDefaultOrTheZeroValue() {
        // With both keys missing the sum is 10; since a=2 alone gives 12 below, b defaults to 10
        // and a contributes 0.
        assertEquals("10", run("calc.add", new Bundle()));
        // A null Bundle acts as an empty one: text "", flag false, ratio 0.0, each written as a
        // string in the array.
        assertEquals("[\"\",\"false\",\"0.0\"]", run("echo", null));
        Bundle nullB = new Bundle();
        nullB.putLong("a", 5);
        nullB.putString("b", null);
        // A present key holding null gives zero rather than the default: 5 + 0 = 5, not 15.
        assertEquals("5", run("calc.add", nullB));
    }

    @Test
    public void valuesOfAnotherTypeAreConvertedThroughTheirText() {
        Bundle args = new Bundle();
        args.putString("a", "7");
        args.putShort("b", (short) 3);
        // "7" is parsed to 7 and the short 3 is widened, giving 10.
        assertEquals("10", run("calc.add", args));
        Bundle echo = new Bundle();
        // "TRUE" still becomes true, and the int 2 is read as the double 2.0.
        echo.putString("flag", "TRUE");
        echo.putInt("ratio", 2);
        echo.putString("text", "hi");
        assertEquals("[\"hi\",\"true\",\"2.0\"]", run("echo", echo));
        Bundle bad = new Bundle();
        // Text that does not parse as an int fails with INVALID_ARGUMENT.
        bad.putString("a", "x");
        assertEquals(McpStatus.INVALID_ARGUMENT.getCode(),
                context.getToolExecutor().executeTool("calc.add", bad).errorCode);
        bad.putString("a", "4");
        // 3.5 is refused rather than truncated to 3, and the message quotes its text.
        bad.putDouble("b", 3.5);
        assertEquals("Invalid int value: 3.5",
                context.getToolExecutor().executeTool("calc.add", bad).errorMessage);
    }

    @Test
    public void nullNameUnknownToolAndThrowingToolFail() {
        // A null name gets INVALID_ARGUMENT, while an unknown name gets TOOL_NOT_FOUND.
        ToolResult noName = context.getToolExecutor().executeTool(null, new Bundle());
        assertEquals(McpStatus.INVALID_ARGUMENT.getCode(), noName.errorCode);
        ToolResult unknown = context.getToolExecutor().executeTool("calc.map", new Bundle());
        assertEquals(McpStatus.TOOL_NOT_FOUND.getCode(), unknown.errorCode);
        // An exception thrown by the tool becomes a failed result, and its message becomes
        // errorMessage.
        ToolResult thrown = context.getToolExecutor().executeTool("calc.fail", new Bundle());
        assertFalse(thrown.isSuccess);
        assertEquals(McpStatus.TOOL_EXECUTION_ERROR.getCode(), thrown.errorCode);
        assertEquals("boom", thrown.errorMessage);
    }

    @Test
    public void resultJsonFollowsMcpConfig() {
        // tearDown shuts down only the current context, so the default one is closed before being
        // replaced.
        context.shutdown();
        context = context(new McpConfig.Builder()
                .gsonSerializeLongsAsStrings(true).gsonAllowSpecialFloatingPointValues(true).build());
        Bundle args = new Bundle();
        args.putLong("a", 2);
        // 2 + default 10 = 12, written as the string "12" because longs are serialized as strings.
        assertEquals("\"12\"", run("calc.add", args));
        // The context's config reached the static serializer, which now writes NaN.
        assertEquals("NaN", JsonSerializer.toJson(Double.NaN));

        JsonSerializer.init(McpConfig.defaultConfig());
        assertEquals("12", JsonSerializer.toJson(12L));
        // A string that already holds JSON is passed through as is, while a plain word is quoted.
        assertEquals("{\"a\":1}", JsonSerializer.toJson("{\"a\":1}"));
        assertEquals("\"word\"", JsonSerializer.toJson("word"));
        try {
            JsonSerializer.toJson(Double.NaN);
            // Reached only if toJson accepts NaN; the catch below does not swallow it, since an
            // AssertionError is not an IllegalArgumentException.
            throw new AssertionError("NaN is refused by default");
        } catch (IllegalArgumentException expected) {
        }
    }
}
