package com.velvevia.mcp.utils;

import androidx.annotation.RestrictTo;

/**
 * Constants for validation and batching.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ValidationConstants {

    // ==================== Tool Validation ====================

    /**
     * Base bytes for a tool.
     */
    public static final int TOOL_BASE_BYTES = 64;

    // ==================== Return Info Size Estimation ====================

    /**
     * Base bytes for return info overhead.
     */
    public static final int RETURN_INFO_BASE_BYTES = 64;

    /**
     * Base bytes for annotation overhead.
     */
    public static final int ANNOTATION_BASE_BYTES = 64;

    // ==================== Parameter Size Estimation ====================

    /**
     * Base bytes for parameter overhead.
     */
    public static final int PARAMETER_BASE_BYTES = 64;

    // ==================== Batch Size Limits ====================

    /**
     * Batch size threshold in bytes (512KB).
     */
    public static final int BATCH_SIZE_THRESHOLD_BYTES = 512 * 1024;

    /**
     * Safety ratio for batch size (80%).
     */
    public static final double BATCH_SIZE_SAFETY_RATIO = 0.8;

    /**
     * All members are static constants read as, for example, ValidationConstants.TOOL_BASE_BYTES.
     * Because the class is final and this constructor is private, the class can be neither
     * instantiated nor subclassed from outside.
     */
    private ValidationConstants() {
        // Prevent instantiation
    }
}
