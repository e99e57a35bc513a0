/*
 * Holds the current AccountDetails in a single enum instance shared across threads. Both fields
 * are volatile, so other threads see a change at once. The cleared callback runs only on a change
 * from set to null. getCurrentUserEmail reads from SessionManager rather than from the stored
 * details.
 */
package t3.common.account;

/**
 * The signed-in user's account details, or null while nobody is signed in. Clearing them runs the
 * callback the main window registers (it restarts the window).
 */
public enum AccountDetailsHolder {
    INSTANCE;

    private volatile AccountDetails accountDetails;
    private volatile Runnable accountClearedCallback;

    public AccountDetails getAccountDetails() {
        return accountDetails;
    }

    /**
     * Sets the signed-in user's details; null signs out and runs the cleared callback when
     * details were set before.
     */
    public void setAccountDetails(AccountDetails details) {
        // The old value and the callback are read into locals, so the check uses one read of each
        // volatile field. Setting null twice runs the callback once, because the second call sees
        // previous as null.
        final AccountDetails previous = this.accountDetails;
        this.accountDetails = details;
        final Runnable callback = accountClearedCallback;
        if (details == null && previous != null && callback != null) {
            callback.run();
        }
    }

    /**
     * The signed-in user's e-mail address (of the account sign-in, else of the session), or null while nobody is
     * signed in.
     */
    public String getCurrentUserEmail() {
        final AccountDetails details = t3.access.SessionManager.getInstance().getAccountDetails();
        return details == null ? null : details.getEmail();
    }

    public void setAccountClearedCallback(Runnable callback) {
        this.accountClearedCallback = callback;
    }
}
