package com.velvevia.mcp.connection;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.utils.ObservableSource;

/**
 * A thread-safe state machine for managing the service connection lifecycle.
 * <p>
 * This class ignores transitions to the current state and notifies observers of changes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ConnectionStateMachine extends ObservableSource<ConnectionState> {

    private ConnectionState mState = ConnectionState.DISCONNECTED;

    public synchronized @NonNull ConnectionState getState() {
        return mState;
    }

    /**
     * Attempts to transition to a new state.
     * @param next The desired next state.
     * @return true if the state was changed, false otherwise.
     */
    public synchronized boolean transit(@NonNull final ConnectionState next) {
        // A repeated state is rejected without notifying anyone, so observers never see duplicate
        // consecutive states.
        if (mState == next) {
            return false;
        }
        mState = next;
        // Observers run on the caller's thread while this machine's monitor is held.
        notifyObservers(mState);
        return true;
    }
}
