/*
 * Immutable outcome holder: success stores data with no status, and failure stores a status and an
 * optional message with no data. Callers must branch on isSuccess, since a success may carry null
 * data and getData is null on every failure.
 */
package com.velvevia.mcp.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outcome of an asynchronous SDK call: data on success, a status and message on failure.
 *
 * @param <T> the type of the data
 */
public final class Result<T> {
    private final boolean mSuccess;
    @Nullable private final T mData;
    @Nullable private final McpStatus mStatus;
    @Nullable private final String mMessage;

    /**
     * Private, so the factories are the only way to build one, and a success always pairs with a
     * null status.
     */
    private Result(final boolean success, @Nullable final T data,
                   @Nullable final McpStatus status, @Nullable final String message) {
        mSuccess = success;
        mData = data;
        mStatus = status;
        mMessage = message;
    }

    @NonNull
    public static <T> Result<T> success(@Nullable final T data) {
        return new Result<>(true, data, null, null);
    }

    @NonNull
    public static <T> Result<T> failure(@NonNull final McpStatus status) {
        return new Result<>(false, null, status, null);
    }

    @NonNull
    public static <T> Result<T> failure(@NonNull final McpStatus status, @Nullable final String message) {
        return new Result<>(false, null, status, message);
    }

    public boolean isSuccess() { return mSuccess; }
    @Nullable public T getData() { return mData; }
    /** The failure's status; null on success. */
    @Nullable public McpStatus getStatus() { return mStatus; }
    @Nullable public String getMessage() { return mMessage; }

    @NonNull
    @Override
    public String toString() {
        // A failure built without a message prints message=null, for example Result{failure,
        // status=SERVICE_DISCONNECTED, message=null}.
        return mSuccess ? "Result{success, data=" + mData + "}"
                : "Result{failure, status=" + mStatus + ", message=" + mMessage + "}";
    }
}
