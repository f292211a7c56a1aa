/*
 * Checks ToolResult values made by the ToolResults helpers and by ToolResultBuilder, and their
 * round trip through an Android Parcel under Robolectric. The second test hand-writes a parcel
 * holding less than a full record to show that reading stops at the record's end and leaves later
 * fields at their defaults.
 */
package com.velvevia.mcp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.velvevia.mcp.common.McpStatus;
import com.velvevia.mcp.tools.ToolResults;
import com.velvevia.mcp.tools.model.ToolResultBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolResultTest {

    @Test
    public void resultsAreBuiltAndCrossTheBinderAsParcels() {
        ToolResult text = ToolResults.successText("two words");
        assertTrue(text.isSuccess);
        // successText stores its text as JSON, so the quotes are part of content.
        assertEquals("\"two words\"", text.content);
        assertEquals("text", text.contentType);
        assertEquals(McpStatus.TOOL_NOT_FOUND.getCode(),
                ToolResults.failure(McpStatus.TOOL_NOT_FOUND, "gone").errorCode);

        // timing takes a start and an end, so the copy below holds a duration of 1250 - 1000 =
        // 250.
        ToolResult image = ToolResultBuilder.success().javaType("java.lang.String")
                .imageContent("{\"type\":\"image\"}").timing(1000, 1250).build();
        Parcel parcel = Parcel.obtain();
        image.writeToParcel(parcel, 0);
        // Reading must start from the beginning of the written data, not from where writing
        // stopped.
        parcel.setDataPosition(0);
        ToolResult copy = ToolResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSuccess);
        assertEquals("image", copy.contentType);
        assertEquals("{\"type\":\"image\"}", copy.content);
        assertEquals("java.lang.String", copy.javaType);
        assertEquals(1000, copy.startedAtMillis);
        assertEquals(250, copy.durationMillis);
    }

    @Test
    public void aShorterRecordLeavesLaterFieldsAtTheirDefaults() {
        Parcel parcel = Parcel.obtain();
        // The leading 8 acts as the record's byte length: the length int plus the 1 flag make 8
        // bytes, so 99 lies past the record.
        parcel.writeInt(8);
        parcel.writeInt(1);
        parcel.writeInt(99);
        parcel.setDataPosition(0);
        ToolResult result = ToolResult.CREATOR.createFromParcel(parcel);
        assertTrue(result.isSuccess);
        assertNull(result.content);
        assertEquals(0, result.errorCode);
        // The reader stopped at the record's end, so the next read still finds 99.
        assertEquals(99, parcel.readInt());
        parcel.recycle();
        // A builder given no outcome produces a failure.
        assertFalse(ToolResultBuilder.create().build().isSuccess);
    }
}
