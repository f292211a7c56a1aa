package com.velvevia.mcp.tools;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manages the registration and retrieval of tool information.
 * This interface is responsible for handling the lifecycle and metadata of tools.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface IToolProvider {

    /**
     * Registers a tool instance, scanning it for @McpTool annotations.
     * @param toolInstance The object containing tool methods to be registered.
     */
    void registerTool(@NonNull Object toolInstance);

    /**
     * Registers a collection of tool instances.
     * @param toolInstances A collection of objects containing tool methods.
     */
    void registerTools(@NonNull Collection<Object> toolInstances);

    /**
     * Adds pre-existing bindings to the provider's internal map.
     * @param bindings A map of tool names to ToolBinding objects.
     */
    void addBindings(@NonNull Map<String, ToolBinding> bindings);

    /**
     * Removes tools from the registry.
     * @param toolNames A collection of tool names to remove.
     */
    void removeTools(@NonNull Collection<String> toolNames);

    /**
     * Gets a copy of all tool bindings.
     * @return A map of all registered tool bindings.
     */
    @NonNull
    Map<String, ToolBinding> getBindings();

    /**
     * Gets a list of all registered tool names.
     * @return A list of all tool names.
     */
    @NonNull
    List<String> getAllToolNames();

    /**
     * Retrieves a tool's binding by name.
     * @param toolName The name of the tool to retrieve.
     * @return The ToolBinding, or null if not found.
     */
    ToolBinding getToolBinding(@NonNull String toolName);
}
