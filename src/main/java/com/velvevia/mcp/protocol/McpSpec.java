package com.velvevia.mcp.protocol;

/**
 * Object representing the raw MCP specification.
 * It provides access to the raw string values as defined in the MCP specification.
 *
 * <p>This class is not instantiable.</p>
 */
public final class McpSpec {

    // Private constructor to prevent instantiation.
    private McpSpec() {
        // Thrown so that even reflective instantiation fails.
        throw new AssertionError("MCPSpec should not be instantiated");
    }

    /**
     * Checks if the audience string is valid according to the MCP specification.
     *
     * @param audience The string to validate.
     * @return {@code true} if the audience is valid, {@code false} otherwise.
     */
    public static boolean isValidAudience(final String audience) {
        // Required because switching on a null String throws NullPointerException.
        if (audience == null) {
            return false;
        }
        // Matching is exact and case-sensitive, so "User" is rejected.
        switch (audience) {
            case Audience.USER:
            case Audience.ASSISTANT:
                return true;
            default:
                return false;
        }
    }

    // -- Spec-defined String Values --

    /** Defines the string constants for different content types as per the MCP spec. */
    public static final class PromptMessageContent {
        /**
         * Same values as the constants in PromptContent, which the content classes write as their
         * type.
         */
        public static final String Text = "text";
        public static final String Image = "image";
        public static final String Audio = "audio";
        public static final String Resource = "resource";
        public static final String Unknown = "unknown";

        // Private constructor to prevent instantiation.
        private PromptMessageContent() {
            throw new AssertionError("PromptMessageContent should not be instantiated");
        }
    }

    /** Defines the string constants for different annotation audiences as per the MCP spec. */
    public static final class Audience {
        public static final String USER = "user";
        public static final String ASSISTANT = "assistant";

        // Private constructor to prevent instantiation.
        private Audience() {
            throw new AssertionError("Audience should not be instantiated");
        }
    }
}
