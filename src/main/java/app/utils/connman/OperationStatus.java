package app.utils.connman;

/**
 * Records the outcome of one connection operation so it can be read afterwards. onFinish() does
 * nothing, so the recorded state is kept.
 */
public class OperationStatus implements ConnectionListener {
    boolean success = false;
    String message = null;
    Throwable error = null; 
        
    @Override
    public String getName() {
            return message;
    }
    @Override
    public void onComplete(String name, boolean success, Throwable error, boolean secondarySuccess) {
            this.success = success;
            this.error = error;
    } 
    @Override
    public void onStatus(String message) {
            this.message = message;
    }
    @Override
    public void onFinish() {
    }

    public boolean isSuccess() {
            return success;
    }

    public Throwable getError() {
            return error;
    }

    /**
     * Records an error raised outside the listener calls (e.g. thrown by the connect call); the
     * first error recorded is kept.
     */
    public void addError(Throwable e) {
            success = false;
            if (error == null) {
                    error = e;
            }
    }
}
