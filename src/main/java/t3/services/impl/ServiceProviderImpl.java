/*
 * Holds the connection manager given at construction and an activation handler. The handler can be
 * set from any thread and is handed to the UI thread whenever activate is called.
 */
package t3.services.impl;

import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionManager;
import t3.services.api.ServiceProvider;
import t3.utils.swt.SwtUtils;

/**
 * The service provider of the running program.
 */
public class ServiceProviderImpl implements ServiceProvider {

    private final ConnectionManager connectionManager;
    /**
     * Volatile, so a handler set on one thread is seen by activate running on another.
     */
    private volatile Runnable activationHandler;

    public ServiceProviderImpl(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public void setActivationHandler(Runnable handler) {
        this.activationHandler = handler;
    }

    /**
     * Runs the activation handler on the UI thread.
     */
    @Override
    public void activate() {
        // Read once into a local, so a concurrent setActivationHandler can't change it between the
        // null check and the call.
        Runnable handler = activationHandler;
        if (handler == null) {
            Logger.debug("No activation handler set");
            return;
        }
        SwtUtils.runAsync(handler);
    }
}
