package com.velvevia.mcp.protocol.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an MCP tool. The SDK scans instances for it, publishes each tool's info to the
 * MCP service and invokes the method when the service calls the tool.
 *
 * <p>See {@link McpParam} for an example.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface McpTool {

    /** The tool's name; the method name when empty. */
    String name() default "";

    /** A human-readable title; the method name when empty. */
    String title() default "";

    /** What the tool does, shown to the AI model; the method name when empty. */
    String description() default "";

    /** What the tool returns; derived from the return type when empty. */
    String returnDescription() default "";

    /** Parameter descriptions by position; when empty, each parameter's own {@link McpParam} is used. */
    McpParam[] params() default {};

    /** The MCP content type of the tool's result: text, image, audio or resource. */
    String promptMessageContent() default "text";

    /** The tool does not modify its environment. */
    boolean readOnlyHint() default false;

    /** The tool may perform destructive updates. */
    boolean destructiveHint() default true;

    /** Calling the tool again with the same arguments has no further effect. */
    boolean idempotentHint() default false;

    /** The tool may interact with an open world of external entities. */
    boolean openWorldHint() default true;
}
