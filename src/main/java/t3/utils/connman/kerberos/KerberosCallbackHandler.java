/*
 * Answers JAAS login callbacks during Kerberos authentication. The username and password come from
 * static state shared by all instances, and SWT dialogs run on the UI thread when the password is
 * missing or the login module needs a message shown or a choice made. Callers set credentials with
 * setUsername and setPassword beforehand and wipe them with clearPassword; a password typed into
 * the dialog is cached so later logins skip the prompt.
 */
package t3.utils.connman.kerberos;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.connman.AuthenticationMode;
import t3.utils.gui.dialogs.CredentialsDialog;

/**
 * The handler is used during the authentication process to intercept callbacks
 * and provide the appropriate feedback.
 */
public class KerberosCallbackHandler implements CallbackHandler {

    /**
     * Shared by every handler instance and thread; set from outside before authentication and read
     * when the login module asks.
     */
    private static String username = null;
    private static char[] password = null;

    /**
     * Serialises check-then-prompt, so a second concurrent login waits and then finds the password
     * the first one cached.
     */
    private static final Object passwordLock = new Object();

    public static void setPassword(final char[] password) {
        Logger.debug("On thread ID {0} setting password",
                KerberosCallbackHandler.describeThread());
        // The previous array is overwritten before being dropped so the old secret does not linger
        // in memory.
        if (KerberosCallbackHandler.password != null) {
            Arrays.fill(KerberosCallbackHandler.password, '0');
        }
        if (password == null) {
            KerberosCallbackHandler.password = null;
        } else {
            // A copy is kept, so the caller may wipe its own array afterwards without affecting
            // the cached value.
            KerberosCallbackHandler.password = Arrays.copyOf(password, password.length);
        }
    }

    public static void setUsername(final String username) {
        Logger.debug("On thread ID {0} username={1}",
                KerberosCallbackHandler.describeThread(), username);
        KerberosCallbackHandler.username = username;
    }

    protected static String getUsername() {
        Logger.debug("Username: {0}", KerberosCallbackHandler.username);
        return KerberosCallbackHandler.username;
    }

    /**
     * Returns the cached array itself, not a copy, so clearPassword zeroes what callers hold.
     */
    protected static char[] getPassword() {
        Logger.debug("Password available: {0}",
                KerberosCallbackHandler.password != null && KerberosCallbackHandler.password.length > 0);
        return KerberosCallbackHandler.password;
    }

    public static void clearPassword() {
        Logger.debug("On Thread ID {0} : Deleting passwords from memory",
                KerberosCallbackHandler.describeThread());
        if (KerberosCallbackHandler.password != null) {
            Arrays.fill(KerberosCallbackHandler.password, '0');
        }
        KerberosCallbackHandler.password = null;
    }

    private static String describeThread() {
        return String.format("%d (%s)",
                Thread.currentThread().getId(),
                Thread.currentThread().getName());
    }

    @Override
    public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        Logger.debug("On thread ID {0} with callbacks {1}",
                KerberosCallbackHandler.describeThread(),
                Arrays.asList(callbacks).stream().map(callback -> callback.getClass().toString()).collect(Collectors.toList()));
        // Callbacks are answered in order; a throw stops the loop and leaves later ones
        // unanswered.
        for (int i = 0; i < callbacks.length; ++i) {
            if (callbacks[i] instanceof TextOutputCallback) {
                final TextOutputCallback callback = (TextOutputCallback) callbacks[i];
                String message = "";
                // The type picks a prefix, e.g. WARNING with text "ticket expires soon" becomes
                // "Warning: ticket expires soon"; INFORMATION adds none.
                switch (callback.getMessageType()) {
                    case TextOutputCallback.INFORMATION: {
                        message += "";
                        break;
                    }
                    case TextOutputCallback.WARNING: {
                        message += "Warning: ";

                        break;
                    }
                    case TextOutputCallback.ERROR: {
                        message += "Error: ";
                        break;
                    }
                    default: {
                        throw new UnsupportedCallbackException(callbacks[i], "Unrecognized message type");
                    }
                }
                final String temp = callback.getMessage();
                if (temp != null) {
                    message += temp;
                }
                // A final copy is needed because message is reassigned above and lambdas capture
                // only effectively final locals.
                final String theMessage = message;
                // syncExec runs the dialog on the SWT UI thread and blocks this login thread until
                // the user dismisses it.
                Display.getDefault().syncExec(() -> {
                    MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                            "Kerberos Authentication", theMessage);
                });
                // Every text output is logged at error level whatever its type.
                Logger.error(message);

            } else if (callbacks[i] instanceof NameCallback) {
                final NameCallback callback = (NameCallback) callbacks[i];
                // A missing username is sent as an empty string rather than null.
                final String name = Strings.nullToEmpty(KerberosCallbackHandler.getUsername());
                callback.setName(name);
                Logger.debug("On Thread ID {0} handled the username request and set to {1}",
                        KerberosCallbackHandler.describeThread(), name);
            } else if (callbacks[i] instanceof PasswordCallback) {
                final PasswordCallback callback = (PasswordCallback) callbacks[i];
                synchronized (KerberosCallbackHandler.passwordLock) {
                    final char[] storedPassword = KerberosCallbackHandler.getPassword();
                    // Example: with nothing cached the first login prompts; after OK the typed
                    // password is cached, so the next login takes the else branch until
                    // clearPassword runs.
                    if (storedPassword == null || storedPassword.length <= 0) {
                        final String username = KerberosCallbackHandler.getUsername();
                        Display.getDefault().syncExec(() -> {
                            CredentialsDialog dialog = null;
                            try {
                                dialog = new CredentialsDialog(Display.getDefault().getActiveShell(),
                                        "Kerberos (GSSAPI) Authentication: Password",
                                        String.format(
                                                "Please provide the authentication details to connect to your MongoDB server.%n%s will obtain the Kerberos Service Ticket from your local KDC.",
                                                AppRuntime.getDisplayName()),
                                        username, AuthenticationMode.KERBEROS);
                                // open returns 0 for OK; on cancel nothing is cached and the
                                // callback gets no password, so the next request prompts again.
                                if (0 == dialog.open()) {
                                    KerberosCallbackHandler.setPassword(dialog.getPassword());
                                    // PasswordCallback stores its own copy, so the dialog's
                                    // clearPassword in finally does not alter the value passed
                                    // here.
                                    callback.setPassword(dialog.getPassword());
                                }
                            } catch (Exception e) {
                                // Failures while prompting are logged and swallowed, so handle
                                // returns normally with the password unset.
                                Logger.error(e, "Failed to prompt for credentials");
                            } finally {
                                if (null != dialog) {
                                    dialog.clearPassword();
                                }
                            }
                        });

                        Logger.debug("On Thread ID {0} handled the password request by asking the user for the password",
                                KerberosCallbackHandler.describeThread());
                    } else {
                        // PasswordCallback keeps a copy, so a later clearPassword does not change
                        // what this login already received.
                        callback.setPassword(storedPassword);
                        Logger.debug("On Thread ID {0} handled the password request, returned cached password.",
                                KerberosCallbackHandler.describeThread());
                    }
                }

            } else {
                // Anything besides the four handled callback types is rejected with
                // UnsupportedCallbackException, which ends this call.
                if (!(callbacks[i] instanceof ConfirmationCallback))
                    throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");

                final ConfirmationCallback callback = (ConfirmationCallback) callbacks[i];
                try {
                    // The dialog sets the selected index on the callback itself when a button is
                    // pressed.
                    Display.getDefault().syncExec(() -> {
                        final MessageDialog dialog = new ConfirmationDialog(this,
                                Display.getDefault().getActiveShell(), "Confirm", null, callback.getPrompt(),
                                MessageDialog.CONFIRM, callback.getOptions(), callback.getDefaultOption(),
                                callback);
                        dialog.open();
                    });
                } catch (Exception e) {
                    // UI errors are logged, not rethrown, so the callback may come back without a
                    // selection.
                    Logger.error(e, "Error asking user confirmation through UI MessageDialog on Thread ID {0}",
                            KerberosCallbackHandler.describeThread());
                }

            }
        }
    }
}
