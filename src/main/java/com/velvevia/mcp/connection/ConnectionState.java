package com.velvevia.mcp.connection;

/**
 * Enumerates the possible connection states of the service connection manager.
 */
public enum ConnectionState {
    /** The service is not installed on the device. */
    UNINSTALL,
    /** The service is not connected. */
    DISCONNECTED,
    /** The connection process is in progress. */
    CONNECTING,
    /** The service is connected and ready to use. */
    CONNECTED,
    /** The connection attempt has failed. */
    FAILED,
    /** The service is in the process of reconnecting. */
    RECONNECTING
}
