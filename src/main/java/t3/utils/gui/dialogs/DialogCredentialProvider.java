/*
 * Answers connection prompts by opening dialogs on the SWT UI thread with syncExec, which blocks
 * the calling thread until the user responds. Both methods return true when the dialog's open()
 * returned 1, the JFace CANCEL code, and in that case pass nothing on. Any other return code hands
 * the dialog's answers to the given consumers.
 */
package t3.utils.gui.dialogs;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.connect.cache.HostKeyCache;
import t3.utils.ssh.SshConfig;
import app.utils.connman.ConnectionCallback;
import app.utils.connman.CredentialsRequest;
import app.utils.connman.CredentialsSink;
import t3.utils.ssh.PortForwardingConfig;

public class DialogCredentialProvider implements ConnectionCallback {
  private final Shell shell;

  public DialogCredentialProvider(final Shell parentShell) {
    shell = parentShell;
  }

  @Override
  public boolean requestCredentials(final CredentialsRequest request, final CredentialsSink sink) {
    // The lambda runs on the UI thread and cannot assign captured locals, so the result travels
    // back through this holder.
    final AtomicBoolean result = new AtomicBoolean(true);
    // syncExec returns only after the runnable finishes, so result is final when it is read below.
    shell.getDisplay().syncExec(() -> {
      final CredentialsDialog dialog = new CredentialsDialog(shell,
                                                             request.getTitle(),
                                                             request.getMessage(),
                                                             request.getCredentialsSource(),
                                                             request.getAuthenticationMode());

      try {
        result.set(1 == dialog.open());
        if (result.get()) {
          return;
        }
        // Consumers receive the same array that the finally block blanks, so they must copy or use
        // it before returning.
        sink.getPasswordConsumer().accept(dialog.getPassword());
        sink.getUserNameConsumer().accept(dialog.getUserName());
      } finally {
        // Runs on every path, including the early return on cancel, so the password never stays in
        // the dialog.
        dialog.clearPassword();
      }
    });
    return result.get();
  }

  @Override
  public boolean requestSshConfirmation(final SshConfig config,
                                        final PortForwardingConfig forwardedPortConfig,
                                        final HostKeyCache cachedHostKeys,
                                        final Consumer cache) {
    final AtomicBoolean result = new AtomicBoolean(true);
    shell.getDisplay().syncExec(() -> {
      final SshPromptDialog dialog = new SshPromptDialog(shell,
                                                         config,
                                                         forwardedPortConfig,
                                                         cachedHostKeys);
      result.set(1 == dialog.open());
      if (result.get()) {
        return;
      }
      // The confirmation dialog's result reaches the cache consumer only when open() did not
      // return 1.
      cache.accept(dialog.getResult());
    });
    return result.get();
  }
}
