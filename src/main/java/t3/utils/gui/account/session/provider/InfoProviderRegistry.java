/*
 * One shared object stands behind all account and licence roles, because every role getter returns
 * the same instance; batches and suspended panels therefore share one hold counter. Changes come
 * from AppRuntime licence events once initialize has run, and from logUserOut. fireChange notifies
 * the listeners at once, or marks a change pending while any hold is open; the last release then
 * sends one notification for all pending changes.
 */
package t3.utils.gui.account.session.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import t3.access.SessionManager;
import t3.common.account.AccountDetails;
import t3.common.account.AccountDetailsHolder;
import t3.common.license.DisplayInfoProvider;

/**
 * Hub of the account and licence information shown to the user: the licence in force, the
 * signed-in user, sign-out, and change notifications to the info panels. Notifications can be
 * held back while a batch of changes runs (begin/end) or while a panel is suspended
 * (suspend/resume); one notification follows once nothing holds them any more.
 */
public final class InfoProviderRegistry {

    private static final InfoProviderRegistry INSTANCE = new InfoProviderRegistry();

    /**
     * Copy-on-write list, so notification iterates a snapshot and listeners may be added during it
     * from any thread.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Open holds from begin and suspend together; a change is only delivered when this is zero.
     */
    private int holds;
    private boolean changePending;
    private boolean initialized;
    /**
     * Volatile, so a timeout set on one thread is seen on others without locking.
     */
    private volatile int timeoutMillis = 4000;

    private InfoProviderRegistry() {
    }

    public static InfoProviderRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Starts forwarding licence changes to the registered listeners; runs once.
     */
    public synchronized void initialize() {
        // The flag is checked under the lock, so the licence listener is registered only once.
        if (initialized) {
            return;
        }
        initialized = true;
        AppRuntime.getListeners().addChangeListener(this::fireChange);
    }

    /**
     * How long to wait for account or licence information from the server, in milliseconds.
     */
    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public int getTimeout() {
        return timeoutMillis;
    }

    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    // Roles of the registry, as the callers name them

    /** The account service (sign-out). */
    public static InfoProviderRegistry getProvider() {
        return INSTANCE;
    }

    /** The account service (sign-out). */
    public static InfoProviderRegistry getAccountService() {
        return INSTANCE;
    }

    /** The authentication session (signed-in state, sign-out). */
    public static InfoProviderRegistry getAuthSession() {
        return INSTANCE;
    }

    /** Groups several changes into one notification: begin() ... end(). */
    public static InfoProviderRegistry getBatch() {
        return INSTANCE;
    }

    /** The info panels: suspend() ... resume() holds their updates back. */
    public static InfoProviderRegistry getInfoPanel() {
        return INSTANCE;
    }

    /**
     * The signed-in user's session (names and e-mail; empty strings while nobody is signed in).
     */
    public static SessionManager currentUser() {
        return SessionManager.getInstance();
    }

    /**
     * The signed-in account's details, or null while nobody is signed in.
     */
    public static AccountDetails getAccountDetails() {
        return AccountDetailsHolder.INSTANCE.getAccountDetails();
    }

    /**
     * The information shown by default: the licence in force.
     */
    public static DisplayInfoProvider getDefault() {
        return AppRuntime.getLicenseInfo();
    }

    /**
     * The licence in force and the signed-in user, in that order.
     *
     * @param includeEmpty whether to list entries that hold nothing (no licence, nobody signed in)
     */
    public static List<DisplayInfoProvider> getProviders(boolean includeEmpty) {
        final List<DisplayInfoProvider> providers = new ArrayList<>();
        providers.add(AppRuntime.getLicenseInfo());
        final SessionManager session = SessionManager.getInstance();
        // Without a session the user slot is EMPTY, which keeps the order licence, then user.
        providers.add(session == null ? DisplayInfoProvider.EMPTY : session.getUserInfo());
        if (!includeEmpty) {
            // NONE and EMPTY are removed by identity, so with includeEmpty false the list may hold
            // zero, one or two entries.
            providers.removeIf(p -> p == DisplayInfoProvider.NONE || p == DisplayInfoProvider.EMPTY);
        }
        return providers;
    }

    public boolean isLoggedIn() {
        final SessionManager session = SessionManager.getInstance();
        // Either an authenticated session or stored account details counts as signed in.
        return (session != null && session.isAuthenticated())
                || AccountDetailsHolder.INSTANCE.getAccountDetails() != null;
    }

    /**
     * Signs the user out: ends the session, forgets its stored token and the account details,
     * then notifies the listeners.
     */
    public void logUserOut() {
        Logger.info("Signing the user out.");
        final SessionManager session = SessionManager.getInstance();
        if (session != null) {
            session.clearSession();
        }
        AccountDetailsHolder.INSTANCE.setAccountDetails(null);
        // Goes through fireChange, so during a batch or suspension the notification waits for the
        // last release.
        fireChange();
    }

    public void begin() {
        hold();
    }

    public void end() {
        release();
    }

    public void suspend() {
        hold();
    }

    public void resume() {
        release();
    }

    private synchronized void hold() {
        holds++;
    }

    private void release() {
        final boolean fire;
        synchronized (this) {
            // An unmatched release doesn't take the counter below zero.
            if (holds > 0) {
                holds--;
            }
            // For example, with two holds and three changes, the changes only set the pending
            // flag. The first release leaves one hold; the second reaches zero and sends one
            // notification.
            fire = holds == 0 && changePending;
            if (fire) {
                changePending = false;
            }
        }
        // Listeners run outside the lock, so they don't block other threads' hold and release
        // calls.
        if (fire) {
            notifyListeners();
        }
    }

    private void fireChange() {
        synchronized (this) {
            if (holds > 0) {
                changePending = true;
                return;
            }
        }
        notifyListeners();
    }

    private void notifyListeners() {
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                // A failing listener is logged, and the remaining listeners still run.
                Logger.error(e, "Account information listener failed.");
            }
        }
    }
}
