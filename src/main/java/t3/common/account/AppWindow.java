package t3.common.account;

import java.util.concurrent.CompletableFuture;

/**
 * The account sign-in as the login-code dialog uses it: submits the code the user typed.
 */
public interface AppWindow {

    /**
     * Sends the login code to the licence server; completes exceptionally when it is refused.
     */
    CompletableFuture<?> submitLoginCode(String code);
}
