/*
 * Immutable connection settings built by Builder, which copies each value as set without range
 * checks. The defaults are reconnect on, unlimited attempts, a 500 ms first backoff, a 10000 ms
 * cap, a jitter factor of 0.2 and a 10000 ms timeout per remote call. The tests shorten the
 * backoff to 20 and 40 ms so a reconnect happens quickly, and drop the timeout to 100 ms to force
 * CONNECTION_TIMEOUT.
 */
package com.velvevia.mcp.config;

import androidx.annotation.NonNull;

/**
 * Connection settings of the client: automatic reconnection with exponential backoff, and the
 * timeout of each remote call.
 */
public final class ClientConfig {
    private final boolean mAutoReconnect;
    private final int mMaxReconnectAttempts;
    private final long mInitialBackoffMs;
    private final long mMaxBackoffMs;
    private final double mJitterFactor;
    private final long mRpcTimeoutMs;

    /**
     * All fields are primitives copied from the builder, so later builder changes do not reach a
     * built config.
     */
    private ClientConfig(final Builder builder) {
        mAutoReconnect = builder.autoReconnect;
        mMaxReconnectAttempts = builder.maxReconnectAttempts;
        mInitialBackoffMs = builder.initialBackoffMs;
        mMaxBackoffMs = builder.maxBackoffMs;
        mJitterFactor = builder.jitterFactor;
        mRpcTimeoutMs = builder.rpcTimeoutMs;
    }

    @NonNull
    public static ClientConfig defaultConfig() {
        // Same values as an untouched Builder.
        return new Builder().build();
    }

    public boolean isAutoReconnect() { return mAutoReconnect; }
    /** 0 or less means unlimited attempts. */
    public int getMaxReconnectAttempts() { return mMaxReconnectAttempts; }
    public long getInitialBackoffMs() { return mInitialBackoffMs; }
    /** 0 or less means no cap. */
    public long getMaxBackoffMs() { return mMaxBackoffMs; }
    public double getJitterFactor() { return mJitterFactor; }
    public long getRpcTimeoutMs() { return mRpcTimeoutMs; }

    public static final class Builder {
        /**
         * With this off, a failed bind leaves the state at FAILED, as the bind-failure test
         * checks.
         */
        private boolean autoReconnect = true;
        private int maxReconnectAttempts = 0;
        private long initialBackoffMs = 500;
        private long maxBackoffMs = 10000;
        private double jitterFactor = 0.2;
        /**
         * A remote call that outlasts this fails with CONNECTION_TIMEOUT; in the tests a 500 ms
         * delay against a 100 ms timeout shows it.
         */
        private long rpcTimeoutMs = 10000;

        @NonNull
        public Builder autoReconnect(final boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        @NonNull
        public Builder maxReconnectAttempts(final int maxReconnectAttempts) {
            this.maxReconnectAttempts = maxReconnectAttempts;
            return this;
        }

        @NonNull
        public Builder initialBackoffMs(final long initialBackoffMs) {
            this.initialBackoffMs = initialBackoffMs;
            return this;
        }

        @NonNull
        public Builder maxBackoffMs(final long maxBackoffMs) {
            this.maxBackoffMs = maxBackoffMs;
            return this;
        }

        @NonNull
        public Builder jitterFactor(final double jitterFactor) {
            this.jitterFactor = jitterFactor;
            return this;
        }

        @NonNull
        public Builder rpcTimeoutMs(final long rpcTimeoutMs) {
            this.rpcTimeoutMs = rpcTimeoutMs;
            return this;
        }

        @NonNull
        public ClientConfig build() {
            return new ClientConfig(this);
        }
    }
}
