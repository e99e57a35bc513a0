package t3.utils.connman.cache;

import java.util.concurrent.atomic.AtomicReference;

import app.utils.connman.ConnectionListener;

/**
 * Keeps the last error passed to onComplete so the connector can rethrow it. All other
 * notifications are ignored.
 */
class ErrorCapturingListener implements ConnectionListener {

    final ManagerConnector owner;
    final AtomicReference errorHolder;

    ErrorCapturingListener(ManagerConnector owner, AtomicReference errorHolder) {
        this.owner = owner;
        this.errorHolder = errorHolder;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void onComplete(String message, boolean flag, Throwable error, boolean otherFlag) {
        this.errorHolder.set(error);
    }

    @Override
    public void onStatus(String status) {
    }

    @Override
    public void onFinish() {
    }
}
