/*
 * Immutable SDK settings built by Builder, which stores each value as given without checks. The
 * retry settings work in two layers. Each pass retries a refused registration up to
 * toolRegisterMaxRetries times, and the whole pass is repeated up to clientRegisterMaxRetries
 * times. With the defaults of 2 and 2, a service that refuses everything sees 3 × 3 = 9 attempts.
 * Batching splits a tool set into several service calls once it passes the byte threshold.
 */
package com.velvevia.mcp.config;

import androidx.annotation.NonNull;

import com.velvevia.mcp.utils.ValidationConstants;

/**
 * SDK settings: verbose logging, retries of tool registration, batching of large tool sets and the
 * JSON options of tool results.
 */
public final class McpConfig {
    private final boolean mVerboseLogEnabled;
    /**
     * Counts whole passes beyond the first; with 2 there are three passes.
     */
    private final int mClientRegisterMaxRetries;
    /**
     * The initial delay before a pass is repeated. The tests set this and the tool delay to 0 so
     * retries happen without waiting.
     */
    private final int mClientRegisterRetryInitialMs;
    /**
     * Counts attempts beyond the first within one pass; with 2, up to three batches go out per
     * pass.
     */
    private final int mToolRegisterMaxRetries;
    private final int mToolRegisterRetryInitialMs;
    private final boolean mToolBatchingEnabled;
    /**
     * In the tests a threshold of 400 bytes puts each of the three Calc tools in its own batch.
     */
    private final int mToolBatchThresholdBytes;
    private final double mToolBatchSafetyRatio;
    private final boolean mGsonSerializeLongsAsStrings;
    private final boolean mGsonAllowSpecialFloatingPointValues;

    /**
     * Every field is a primitive copied here, so changing the builder after build leaves the built
     * config as it was.
     */
    private McpConfig(final Builder builder) {
        mVerboseLogEnabled = builder.verboseLogEnabled;
        mClientRegisterMaxRetries = builder.clientRegisterMaxRetries;
        mClientRegisterRetryInitialMs = builder.clientRegisterRetryInitialMs;
        mToolRegisterMaxRetries = builder.toolRegisterMaxRetries;
        mToolRegisterRetryInitialMs = builder.toolRegisterRetryInitialMs;
        mToolBatchingEnabled = builder.toolBatchingEnabled;
        mToolBatchThresholdBytes = builder.toolBatchThresholdBytes;
        mToolBatchSafetyRatio = builder.toolBatchSafetyRatio;
        mGsonSerializeLongsAsStrings = builder.gsonSerializeLongsAsStrings;
        mGsonAllowSpecialFloatingPointValues = builder.gsonAllowSpecialFloatingPointValues;
    }

    @NonNull
    public static McpConfig defaultConfig() {
        // Same as building an untouched Builder.
        return new Builder().build();
    }

    /** Turns on the debug and verbose log levels. */
    public boolean isVerboseLogEnabled() { return mVerboseLogEnabled; }
    public int getClientRegisterMaxRetries() { return mClientRegisterMaxRetries; }
    public int getClientRegisterRetryInitialMs() { return mClientRegisterRetryInitialMs; }
    public int getToolRegisterMaxRetries() { return mToolRegisterMaxRetries; }
    public int getToolRegisterRetryInitialMs() { return mToolRegisterRetryInitialMs; }
    public boolean isToolBatchingEnabled() { return mToolBatchingEnabled; }
    public int getToolBatchThresholdBytes() { return mToolBatchThresholdBytes; }
    public double getToolBatchSafetyRatio() { return mToolBatchSafetyRatio; }
    public boolean isGsonSerializeLongsAsStrings() { return mGsonSerializeLongsAsStrings; }
    public boolean isGsonAllowSpecialFloatingPointValues() { return mGsonAllowSpecialFloatingPointValues; }

    public static final class Builder {
        /**
         * When on, each published tool is also logged once under the tag MCP-SDK-ToolInfoLogger,
         * giving three entries for Calc's three tools.
         */
        private boolean verboseLogEnabled = false;
        private int clientRegisterMaxRetries = 2;
        private int clientRegisterRetryInitialMs = 500;
        private int toolRegisterMaxRetries = 2;
        private int toolRegisterRetryInitialMs = 500;
        private boolean toolBatchingEnabled = true;
        /**
         * These defaults come from ValidationConstants, so changing those constants changes every
         * default config.
         */
        private int toolBatchThresholdBytes = ValidationConstants.BATCH_SIZE_THRESHOLD_BYTES;
        private double toolBatchSafetyRatio = ValidationConstants.BATCH_SIZE_SAFETY_RATIO;
        private boolean gsonSerializeLongsAsStrings = false;
        private boolean gsonAllowSpecialFloatingPointValues = false;

        @NonNull
        public Builder verboseLogEnabled(final boolean verboseLogEnabled) {
            this.verboseLogEnabled = verboseLogEnabled;
            return this;
        }

        @NonNull
        public Builder clientRegisterMaxRetries(final int clientRegisterMaxRetries) {
            this.clientRegisterMaxRetries = clientRegisterMaxRetries;
            return this;
        }

        @NonNull
        public Builder clientRegisterRetryInitialMs(final int clientRegisterRetryInitialMs) {
            this.clientRegisterRetryInitialMs = clientRegisterRetryInitialMs;
            return this;
        }

        @NonNull
        public Builder toolRegisterMaxRetries(final int toolRegisterMaxRetries) {
            this.toolRegisterMaxRetries = toolRegisterMaxRetries;
            return this;
        }

        @NonNull
        public Builder toolRegisterRetryInitialMs(final int toolRegisterRetryInitialMs) {
            this.toolRegisterRetryInitialMs = toolRegisterRetryInitialMs;
            return this;
        }

        @NonNull
        public Builder toolBatchingEnabled(final boolean toolBatchingEnabled) {
            this.toolBatchingEnabled = toolBatchingEnabled;
            return this;
        }

        @NonNull
        public Builder toolBatchThresholdBytes(final int toolBatchThresholdBytes) {
            this.toolBatchThresholdBytes = toolBatchThresholdBytes;
            return this;
        }

        @NonNull
        public Builder toolBatchSafetyRatio(final double toolBatchSafetyRatio) {
            this.toolBatchSafetyRatio = toolBatchSafetyRatio;
            return this;
        }

        @NonNull
        public Builder gsonSerializeLongsAsStrings(final boolean gsonSerializeLongsAsStrings) {
            this.gsonSerializeLongsAsStrings = gsonSerializeLongsAsStrings;
            return this;
        }

        @NonNull
        public Builder gsonAllowSpecialFloatingPointValues(final boolean allow) {
            this.gsonAllowSpecialFloatingPointValues = allow;
            return this;
        }

        @NonNull
        public McpConfig build() {
            // Each call makes a new config from the builder's current values.
            return new McpConfig(this);
        }
    }
}
