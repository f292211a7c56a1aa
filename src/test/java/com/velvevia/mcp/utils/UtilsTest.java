/*
 * Checks three helpers. SdkMetadata reads values from BuildInfo and falls back to a given value
 * for an absent field, and ToolInfoLogger writes a tool's description to the debug log only when
 * McpLog debug is on. TypeConverter turns reflected types into canonical names and names back into
 * classes. generic and selfBounded are only reflected on, giving generic, wildcard, array and
 * type-variable signatures. tearDown turns debug off because McpLog's flag is static and would
 * carry into other tests.
 */
package com.velvevia.mcp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velvevia.mcp.buildinfo.BuildInfo;
import com.velvevia.mcp.data.ParameterInfo;
import com.velvevia.mcp.data.ToolInfo;
import com.velvevia.mcp.meta.SdkMetadata;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @After
    public void tearDown() {
        McpLog.setDebug(false);
    }

    @Test
    public void sdkMetadataReadsBuildInfo() {
        assertEquals(BuildInfo.SDK_VERSION, SdkMetadata.getSdkVersion());
        assertEquals(BuildInfo.GIT_COMMIT, SdkMetadata.getGitCommitId());
        // A field absent from the build info yields the fallback instead of throwing.
        assertEquals("fallback", SdkMetadata.getBuildConfigValue("NO_SUCH_FIELD", "fallback"));
    }

    @Test
    public void toolInfoLoggerWritesToTheDebugLogOnlyWhenVerbose() {
        ToolInfo info = new ToolInfo();
        info.name = "calc.add";
        ParameterInfo a = new ParameterInfo();
        a.name = "a";
        a.defaultValue = "10";
        info.parameters = Collections.singletonList(a);
        ToolInfoLogger.log(info);
        // With debug off, nothing is logged under the logger's tag.
        assertTrue(ShadowLog.getLogsForTag("MCP-SDK-ToolInfoLogger").isEmpty());

        McpLog.setDebug(true);
        ToolInfoLogger.log(info);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MCP-SDK-ToolInfoLogger");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.contains("Name: calc.add"));
        assertTrue(logs.get(0).msg.contains("Default Value: 10"));
        // No return info was set on the tool, so the logger writes this placeholder.
        assertTrue(logs.get(0).msg.contains("No return info."));
    }

    public List<Integer>[] generic(List<? extends Number> numbers) {
        return null;
    }

    public <T extends Comparable<T>> T selfBounded() {
        return null;
    }

    @Test
    public void typeNamesOfGenericAndArrayTypesAndBack() throws Exception {
        // getMethod takes the erased parameter type; the generic details come from
        // getGenericParameterTypes and getGenericReturnType.
        java.lang.reflect.Method m = getClass().getMethod("generic", List.class);
        assertEquals("java.util.List<? extends java.lang.Number>",
                TypeConverter.getCanonicalTypeName(m.getGenericParameterTypes()[0]));
        assertEquals("java.util.List<java.lang.Integer>[]",
                TypeConverter.getCanonicalTypeName(m.getGenericReturnType()));
        assertEquals("int[][]", TypeConverter.getCanonicalTypeName(int[][].class));
        // A type variable is named together with its bound, which refers back to T.
        assertEquals("T extends java.lang.Comparable<T>", TypeConverter.getCanonicalTypeName(
                getClass().getMethod("selfBounded").getGenericReturnType()));

        assertEquals(int[][].class, TypeConverter.getClassFromTypeName("int[][]"));
        // Type arguments are dropped, so List<Integer> maps to the raw List, and with [] to an
        // array of raw List.
        assertEquals(List.class, TypeConverter.getClassFromTypeName("java.util.List<java.lang.Integer>"));
        assertEquals(List[].class, TypeConverter.getClassFromTypeName("java.util.List<java.lang.Integer>[]"));
        // Short names without a package still resolve for these classes.
        assertEquals(Integer.class, TypeConverter.getClassFromTypeName("Integer"));
        assertEquals(List.class, TypeConverter.getClassFromTypeName("List"));
        // An unresolvable name throws ClassNotFoundException.
        assertThrows(ClassNotFoundException.class, () -> TypeConverter.getClassFromTypeName("com.x.Nope"));
    }
}
