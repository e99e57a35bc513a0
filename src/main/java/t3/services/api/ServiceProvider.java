/*
 * Interface through which the main window passes on the connection manager and a replaceable
 * handler that activate runs.
 */
package t3.services.api;

import app.utils.connman.ConnectionManager;

/**
 * The program's services as the main window hands them on: the connections, and what to do when
 * the program is asked to come to the front.
 */
public interface ServiceProvider {

    ConnectionManager getConnectionManager();

    /**
     * Sets what {@link #activate()} does.
     */
    void setActivationHandler(Runnable handler);

    /**
     * Brings the program to the front (e.g. when it is started a second time).
     */
    void activate();
}
