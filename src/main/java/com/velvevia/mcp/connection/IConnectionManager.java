package com.velvevia.mcp.connection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.IMcpService;
import com.velvevia.mcp.utils.ObservableSource;

/**
 * Interface for a service connection manager.
 * <p>
 * This interface defines the contract for managing the connection to the remote MCP service.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface IConnectionManager {

    /**
     * Initiates binding to the MCP service.
     *
     * @param context The context to use for binding.
     * @return true if the binding request was successful, false otherwise.
     */
    boolean bind(@NonNull Context context);

    /**
     * Unbinds from the MCP service.
     *
     * @param context The context that was used for binding.
     */
    void unbind(@NonNull Context context);

    /**
     * Gets the currently active remote service interface.
     *
     * @return The IMcpService interface, or null if not connected.
     */
    @Nullable
    IMcpService getService();

    /**
     * Checks if the MCP service is installed on the device.
     *
     * @param context The context to use for checking.
     * @return true if the service is installed, false otherwise.
     */
    boolean isServiceInstalled(@NonNull Context context);

    /**
     * Registers an observer to be notified of connection events (e.g., service ready).
     *
     * @param observer The observer to add.
     */
    void addObserver(ObservableSource.IObserver<ConnectionManager.ConnectionEvent> observer);

    /**
     * Removes a previously registered observer.
     *
     * @param observer The observer to remove.
     */
    void removeObserver(ObservableSource.IObserver<ConnectionManager.ConnectionEvent> observer);
}
