/*
 * Drives the licence server side of activation on a shared background pool: startBrowserLogin
 * opens a sign-in request and launches the system browser on its page, then the caller calls
 * pollLogin again and again until it yields true. The request id and a cancel flag are volatile
 * fields shared between the UI thread, which calls cancel, and the pool threads; cancel makes the
 * next poll fail. Every licence received, from a poll or from a code, is handed to the licence
 * service, whose refusal surfaces as a failed future.
 */
package t3.eldanex.gui.activation;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import t3.common.account.AppWindow;
import t3.common.license.server.AccountLicenseService;
import t3.common.license.server.LicenseServerClient;

/**
 * The activation wizard's talks with the licence server: the browser sign-in (open a request,
 * launch the browser, poll until the account's licence arrives) and activation by code. A licence
 * counts only after its vendor signature is verified.
 */
public class ActivationClient implements AppWindow {

    /** Pause between two polls of a pending browser sign-in. */
    static final long POLL_INTERVAL_MS = 2500;

    /**
     * Cached pool shared by all instances, so each call runs on a new or reused pool thread and
     * never on the UI thread.
     */
    private static final Executor executor = Executors.newCachedThreadPool(NamedThread.factory("activation"));

    private final AccountLicenseService service = new AccountLicenseService();

    private volatile String requestId;
    private volatile boolean cancelled;

    /**
     * Opens a sign-in request and launches the browser on its page.
     *
     * @return completes with true once the request is open (exceptionally when refused)
     */
    public CompletableFuture<Boolean> startBrowserLogin() {
        // Cleared first so that a new sign-in after cancel can poll again.
        cancelled = false;
        return CompletableFuture.supplyAsync(() -> {
            try {
                LicenseServerClient.LoginRequest request =
                        service.getClient().requestLogin(AccountLicenseService.getInstallationId());
                requestId = request.requestId();
                Logger.info("Sign-in request {} opened", requestId);
                Program.launch(request.loginUrl());
                return Boolean.TRUE;
            } catch (IOException e) {
                // Wrapping lets the checked IOException leave the supplier; the returned future
                // then completes exceptionally.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Asks the server once, after the poll interval, whether the sign-in was completed.
     *
     * @return completes with true when the account's licence arrived and was verified, false
     *         while the user has not signed in yet
     */
    public CompletableFuture<Boolean> pollLogin() {
        // Runs the task after the 2500 ms pause on the same pool, so the caller's chain of polls
        // is spaced out without blocking a thread.
        Executor delayed = CompletableFuture.delayedExecutor(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS, executor);
        return CompletableFuture.supplyAsync(() -> {
            // Checked after the pause, so a cancel during the wait stops this poll as well.
            if (cancelled || requestId == null) {
                throw new CompletionException(new IOException("The sign-in was cancelled"));
            }
            try {
                String license = service.getClient().pollLogin(requestId);
                if (license == null) {
                    return Boolean.FALSE;
                }
                // Throws SecurityException when the licence fails verification; that fails the
                // future just like a network error.
                service.accept(license);
                return Boolean.TRUE;
            } catch (IOException | SecurityException e) {
                throw new CompletionException(e);
            }
        }, delayed);
    }

    /**
     * Activates with the code the browser showed; completes exceptionally when refused.
     */
    public CompletableFuture<Void> activateWithCode(String code) {
        return CompletableFuture.runAsync(() -> {
            try {
                service.accept(service.getClient().activateWithCode(AccountLicenseService.getInstallationId(), code));
            } catch (IOException | SecurityException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> submitLoginCode(String code) {
        return activateWithCode(code);
    }

    /**
     * Stops a running sign-in.
     */
    public void cancel() {
        cancelled = true;
        requestId = null;
    }
}
