/*
 * Binds to the MCP service in one fixed package through an explicit action intent, tracks the
 * connection in a ConnectionStateMachine, and republishes state changes and the service proxy to
 * its own observers as ConnectionEvent objects. bind checks that the package is installed, sets
 * CONNECTING, and then tries bindServiceAsUser with the current user handle before falling back to
 * bindService. The ServiceConnection callbacks store or clear mService under mLock and move the
 * state. Because the manager observes its own state machine, each real state change is re-emitted
 * as a StateChanged event.
 */
package com.velvevia.mcp.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.UserHandle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.IMcpService;
import com.velvevia.mcp.utils.McpLog;
import com.velvevia.mcp.utils.ObservableSource;

import java.lang.reflect.Field;

/**
 * Internal implementation of the service connection manager.
 * <p>
 * Handles binding to the MCP service, managing connection state, and dispatching
 * service availability events.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ConnectionManager extends ObservableSource<ConnectionManager.ConnectionEvent>
        implements IConnectionManager, ServiceConnection, ObservableSource.IObserver<ConnectionState> {

    private static final String TAG = "ServiceConnectionManager";

    /**
     * Guards only mService; the state machine synchronizes its own transitions.
     */
    private final Object mLock = new Object();
    /**
     * Starts at DISCONNECTED and ignores transitions to the state it already holds, so a repeated
     * callback produces no duplicate StateChanged event.
     */
    private final ConnectionStateMachine mStateMachine = new ConnectionStateMachine();

    /**
     * Set only by onServiceConnected and cleared by unbind and the disconnect, died and
     * null-binding callbacks, so a non-null value means the last callback delivered a live binder.
     */
    @Nullable private IMcpService mService;

    public ConnectionManager() {
        // Registering here, before any bind, means the first transition (UNINSTALL or CONNECTING)
        // already reaches this manager's observers.
        mStateMachine.addObserver(this);
    }

    @Override
    public boolean bind(@NonNull final Context context) {
        // With the package missing, no bind is attempted and callers get false with the state at
        // UNINSTALL.
        if (!isServiceInstalled(context)) {
            mStateMachine.transit(ConnectionState.UNINSTALL);
            return false;
        }
        try {
            // CONNECTING is set before any bind call. It stays in place until a ServiceConnection
            // callback, a false bind result or the catch below changes it.
            mStateMachine.transit(ConnectionState.CONNECTING);
            Intent intent = new Intent("com.velvevia.mcp.action.McpService");
            // Setting the package limits action resolution to the one service app, so the intent
            // is explicit as bindService requires.
            intent.setPackage("com.velvevia.mcpservice");
            
            // 尝试获取 UserHandle.CURRENT，失败时降级为 bindService
            UserHandle currentUser = null;
            // Any failure to read the hidden field falls back to a plain bindService, and
            // bindResult still turns a false result into FAILED.
            try {
                // 通过反射获取隐藏字段 UserHandle.CURRENT
                Field currentField = UserHandle.class.getDeclaredField("CURRENT");
                currentField.setAccessible(true);
                currentUser = (UserHandle) currentField.get(null);
                McpLog.d(TAG, "Successfully obtained UserHandle.CURRENT via reflection, attempting bindServiceAsUser");
            } catch (Exception reflectionException) {
                // 反射失败，输出警告并直接使用fallback
                McpLog.w(TAG, "Failed to get UserHandle.CURRENT via reflection, fallback to bindService", reflectionException);
                return bindResult(context.bindService(intent, this, Context.BIND_AUTO_CREATE));
            }
            
            // A SecurityException from bindServiceAsUser leads to a plain bindService, and if that
            // retry also throws, the outer catch sets FAILED.
            try {
                // 尝试使用bindServiceAsUser
                boolean result = context.bindServiceAsUser(intent, this, Context.BIND_AUTO_CREATE, currentUser);
                McpLog.d(TAG, "bindServiceAsUser completed successfully, result: " + result);
                return bindResult(result);
            } catch (SecurityException e) {
                // 捕获具体的权限异常并降级
                McpLog.w(TAG, "bindServiceAsUser failed due to permission denied: " + e.getMessage() + ", falling back to bindService");
                return bindResult(context.bindService(intent, this, Context.BIND_AUTO_CREATE));
            }
            
        } catch (SecurityException | IllegalArgumentException e) {
            // This catch also covers bindService calls made inside the inner catch blocks, so
            // every bind path that throws ends in FAILED and returns false.
            McpLog.e(TAG, "bind() error", e);
            mStateMachine.transit(ConnectionState.FAILED);
            return false;
        }
    }

    /** A false bind result means no connection callback follows, so the state becomes FAILED. */
    private boolean bindResult(final boolean bound) {
        if (!bound) {
            mStateMachine.transit(ConnectionState.FAILED);
        }
        return bound;
    }

    @Override
    public void unbind(@NonNull final Context context) {
        // The return inside the catch still runs the finally block, so mService is cleared and the
        // state becomes DISCONNECTED even when unbindService rejects a connection that was never
        // bound.
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            McpLog.w(TAG, "unbind() error", e);
            // 即使提前返回，也要确保清理状态
            return;
        } finally {
            synchronized (mLock) {
                mService = null;
            }
            mStateMachine.transit(ConnectionState.DISCONNECTED);
        }
    }

    @Nullable
    @Override
    public IMcpService getService() {
        synchronized (mLock) {
            return mService;
        }
    }

    @Override
    public boolean isServiceInstalled(@NonNull final Context context) {
        final String packageName = "com.velvevia.mcpservice";
        try {
            final PackageManager pm = context.getPackageManager();
            // Flags 0 ask for basic package info; a missing package throws NameNotFoundException
            // instead of returning null.
            final PackageInfo info = pm.getPackageInfo(packageName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            McpLog.e(TAG, "package  = [" + packageName + "] not installed");
            return false;
        } catch (Exception e) {
            McpLog.e(TAG, "Error checking app installation for package " + packageName, e);
            return false;
        }
    }

    @Override
    public void onServiceConnected(@NonNull final ComponentName name, @NonNull final IBinder service) {
        // Wraps the raw binder in the IMcpService proxy once, and the same proxy is both stored
        // and sent to observers.
        final IMcpService api = IMcpService.Stub.asInterface(service);
        synchronized (mLock) {
            mService = api;
        }
        // ServiceReady is sent before the CONNECTED transition, so observers have the proxy before
        // they see StateChanged(CONNECTED).
        notifyObservers(new ConnectionEvent.ServiceReady(api));
        mStateMachine.transit(ConnectionState.CONNECTED);
    }

    @Override
    public void onServiceDisconnected(@NonNull final ComponentName name) {
        synchronized (mLock) {
            mService = null;
        }
        // A plain disconnect goes to DISCONNECTED, while onBindingDied and onNullBinding below go
        // to FAILED.
        mStateMachine.transit(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onBindingDied(@NonNull final ComponentName name) {
        synchronized (mLock) {
            mService = null;
        }
        mStateMachine.transit(ConnectionState.FAILED);
    }

    @Override
    public void onNullBinding(@NonNull final ComponentName name) {
        synchronized (mLock) {
            mService = null;
        }
        mStateMachine.transit(ConnectionState.FAILED);
    }

    // --- IObserver for ConnectionState ---
    @Override
    public void onUpdate(@NonNull ConnectionState newState) {
        // 当状态机变化时，通知内部观察者
        notifyObservers(new ConnectionEvent.StateChanged(newState));
    }

    /**
     * Sealed class hierarchy for connection events.
     */
    public abstract static class ConnectionEvent {
        /**
         * The private constructor limits subclasses to the classes nested in ConnectionManager,
         * which here are ServiceReady and StateChanged.
         */
        private ConnectionEvent() {}

        public static final class ServiceReady extends ConnectionEvent {
            @NonNull private final IMcpService service;
            public ServiceReady(@NonNull IMcpService service) { this.service = service; }
            @NonNull public IMcpService getService() { return service; }
        }

        public static final class StateChanged extends ConnectionEvent {
            @NonNull private final ConnectionState state;
            public StateChanged(@NonNull ConnectionState state) { this.state = state; }
            @NonNull public ConnectionState getState() { return state; }
        }
    }
}
