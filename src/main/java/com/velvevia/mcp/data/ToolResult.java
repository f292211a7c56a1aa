package com.velvevia.mcp.data;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the standardized result of a single tool's invocation.
 * <p>
 * This class is the final data payload that gets serialized and sent back to the
 * calling agent. It encapsulates the outcome (success/failure), the returned
 * content, and detailed error information if any occurred.
 */
public class ToolResult implements Parcelable {
    /**
     * A flag indicating the success or failure of the tool invocation.
     * {@code true} if the invocation was successful, {@code false} otherwise.
     */
    public boolean isSuccess = false;

    /**
     * The Java type of the returned content.
     */
    public String javaType;

    /**
     * The type of the returned content.
     */
    public String contentType;

    /**
     * The actual business data returned by the tool, serialized into a JSON string.
     * This can contain primitives, arrays, or complex objects depending on the
     * tool's logic. Can be null if the invocation fails or if the tool returns void.
     */
    public String content;

    /**
     * A numeric code representing a specific error. A value of {@code 0} indicates
     * success.
     */
    public int errorCode = 0;

    /**
     * A human-readable message providing details about the error.
     * This is {@code null} if there is no error.
     */
    public String errorMessage;

    /**
     * The timestamp indicating when the tool invocation started.
     * Default is 0.
     */
    public long startedAtMillis = 0;

    /**
     * The total duration of the tool invocation in milliseconds.
     * Default is 0.
     */
    public long durationMillis = 0;

    /**
     * Describes the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return an int mask of {@code CONTENTS_FILE_DESCRIPTOR}.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flattens this object into a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     * May be 0 or {@code PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The first int is a size header covering the whole record, itself included. It is written
        // as 0 and filled in once the field sizes are known, so a reader can skip fields it does
        // not know.
        int startPos = dest.dataPosition();
        dest.writeInt(0);
        // Field order must match readFromParcel exactly; new fields may only be added at the end.
        dest.writeInt(isSuccess ? 1 : 0);
        dest.writeString(javaType);
        dest.writeString(contentType);
        dest.writeString(content);
        dest.writeInt(errorCode);
        dest.writeString(errorMessage);
        dest.writeLong(startedAtMillis);
        dest.writeLong(durationMillis);
        int endPos = dest.dataPosition();
        // Example: if the fields after the header take 60 bytes, the header becomes 64 and the
        // position returns to just past the last long.
        dest.setDataPosition(startPos);
        dest.writeInt(endPos - startPos);
        dest.setDataPosition(endPos);
    }

    /**
     * Helper method to unflatten member variables from a Parcel.
     */
    public final void readFromParcel(Parcel source) {
        // Reads only as many fields as the size header covers, so a shorter record from an older
        // writer leaves the remaining fields at their defaults.
        int startPos = source.dataPosition();
        int expectedSize = source.readInt();
        try {
            // Fewer than 4 bytes cannot even hold the header itself.
            if (expectedSize < 4) {
                throw new BadParcelableException("Parcelable too small");
            }
            if ((source.dataPosition() - startPos) >= expectedSize) return;
            isSuccess = (0 != source.readInt());
            if ((source.dataPosition() - startPos) >= expectedSize) return;
            javaType = source.readString();
            if ((source.dataPosition() - startPos) >= expectedSize) return;
            contentType = source.readString();
            if ((source.dataPosition() - startPos) >= expectedSize) return;
            content = source.readString();
            if ((source.dataPosition() - startPos) >= expectedSize) return;
            errorCode = source.readInt();
            if ((source.dataPosition() - startPos) >= expectedSize) return;
            errorMessage = source.readString();
            if ((source.dataPosition() - startPos) >= expectedSize) return;
            startedAtMillis = source.readLong();
            if ((source.dataPosition() - startPos) >= expectedSize) return;
            durationMillis = source.readLong();
        } finally {
            // Runs on every exit, including the early returns, so the position ends at startPos +
            // expectedSize and any bytes from unknown trailing fields are skipped.
            if (startPos > (Integer.MAX_VALUE - expectedSize)) {
                throw new BadParcelableException("Overflow in the size of parcelable");
            }
            source.setDataPosition(startPos + expectedSize);
        }
    }

    // Creator must be defined as a public static field that generates instances of Parcelable.
    public static final Parcelable.Creator<ToolResult> CREATOR = new Parcelable.Creator<ToolResult>() {
        public ToolResult createFromParcel(Parcel in) {
            // Fields start at their declared defaults, which stand for any field the parcel is too
            // short to carry.
            ToolResult toolResult = new ToolResult();
            toolResult.readFromParcel(in);
            return toolResult;
        }

        public ToolResult[] newArray(int size) {
            return new ToolResult[size];
        }
    };
}
