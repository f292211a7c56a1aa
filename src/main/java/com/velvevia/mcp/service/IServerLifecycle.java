package com.velvevia.mcp.service;

import androidx.annotation.NonNull;

import com.velvevia.mcp.client.McpClient;
import com.velvevia.mcp.connection.ConnectionState;

/**
 * Defines the contract for reacting to the MCP server's state changes.
 * <p>
 * Provides callbacks for two purposes:
 * <ol>
 * <li>Notifying when the service connection state changes.</li>
 * <li>Providing the {@link McpClient} instance when it becomes available and ready for use.</li>
 * </ol>
 *
 */
public interface IServerLifecycle {

    /**
     * Called when the state of the MCP service connection changes.
     *
     * @param state The new, non-null state of the connection.
     */
    void onStateChanged(@NonNull ConnectionState state);

    /**
     * Called when the MCP service is connected and the {@link McpClient} is ready for use.
     *
     * @param client The ready-to-use MCP client instance.
     */
    void onClientReady(@NonNull McpClient client);
}
