package app.utils.connman;

/**
 * Records the outcome of one connection operation so it can be read afterwards. clear() does
 * nothing, so the recorded state is kept.
 */
public class OperationStatus implements ConnectionListener {
    boolean success = false;
    String message = null;
    Throwable error = null; 
        
    @Override
    public String getMessage() {
            return message;
    }
    @Override
    public void onComplete(String name, boolean success, Throwable error, boolean secondarySuccess) {
            this.success = success;
            this.error = error;
    } 
    @Override
    public void setMessage(String message) {
            this.message = message;
    }
    @Override
    public void clear() {
    }

    public boolean isSuccess() {
            return success;
    }

    public Throwable getError() {
            return error;
    }
}
