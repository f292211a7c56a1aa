package com.velvevia.mcp.protocol.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter for an {@link McpTool} annotated method. This is used for generating tool
 * schemas.
 *
 * <p>Example Usage:
 *
 * <pre>{@code
 * @McpTool(name = "mathutil.add", description = "Adds two numbers.")
 * public int add(
 *         @McpParam(name = "a", description = "The first number.") int a,
 *         @McpParam(name = "b", description = "The second number.") float b) {
 *     return (int) (a + b);
 * }
 *
 * }</pre>
 */
@Target({ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface McpParam {

    /**
     * The name of the parameter as it appears in the tool's schema and is passed in the Bundle.
     * If not specified, the name of the Java parameter will be used at runtime.
     *
     * @return The parameter name.
     */
    String name() default "";

    /**
     * A clear description of the parameter's purpose and expected format. This description is shown
     * to the AI model to help it understand how to populate this argument.
     *
     * <p>This is crucial for the AI to understand how to use your tool.
     *
     * @return The parameter description.
     */
    String description();

    /**
     * Whether this parameter is required to be provided by the AI model.
     * Defaults to true.
     *
     * @return true if the parameter is required, false otherwise.
     */
    boolean required() default true;

    /**
     * The default value for this parameter, represented as a string.
     * It will be converted to the appropriate type during execution.
     *
     * @return The default value as a string.
     */
    String defaultValue() default "";

}
