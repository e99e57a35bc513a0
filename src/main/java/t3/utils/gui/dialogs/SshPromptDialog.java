/*
 * A JFace message dialog for an SSH host key check. Its text and kind are worked out from the
 * config, the port forwarding and the HostKeyCache before the dialog exists. The kind is a warning
 * when the cache says the key changed and a question otherwise. Pressing Connect copies the
 * presented key into result, which getResult returns once the dialog has closed.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.connect.cache.HostKeyCache;
import t3.utils.ssh.PortForwardingConfig;
import t3.utils.ssh.SshConfig;

/**
 * Asks whether to connect to an SSH server whose host key is unknown or has changed. "Connect"
 * returns 0 and makes the presented key the result; "Cancel" returns 1.
 */
public class SshPromptDialog extends MessageDialog {

    private final SshConfig config;
    private final HostKeyCache hostKeys;
    /**
     * Stays null on Cancel, on closing the window, and also on Connect when there is no
     * HostKeyCache.
     */
    private String result;

    public SshPromptDialog(Shell parentShell, SshConfig config, PortForwardingConfig forwarding, HostKeyCache hostKeys) {
        // Default index 1 makes Cancel the default button, so pressing Enter does not connect.
        super(parentShell, "SSH Host Verification", null, message(config, forwarding, hostKeys),
                hostKeys != null && hostKeys.isChanged(config.getHost(), config.getPort()) ? WARNING : QUESTION,
                new String[]{"Connect", IDialogConstants.CANCEL_LABEL}, 1);
        this.config = config;
        this.hostKeys = hostKeys;
    }

    /**
     * Static because it is evaluated inside the super call, before the fields are assigned.
     */
    private static String message(SshConfig config, PortForwardingConfig forwarding, HostKeyCache hostKeys) {
        String host = config.getHost() + ":" + config.getPort();
        String presented = hostKeys == null ? null : hostKeys.getPresentedKey(config.getHost(), config.getPort());
        StringBuilder text = new StringBuilder();
        if (hostKeys != null && hostKeys.isChanged(config.getHost(), config.getPort())) {
            text.append("WARNING: the host key of ").append(host).append(" has changed since you last connected.\n")
                .append("Someone could be intercepting the connection.\n\n");
        } else {
            text.append("The authenticity of the SSH host ").append(host).append(" can't be established.\n\n");
        }
        // The fingerprint line is left out when there is no cache or it has no presented key;
        // forwarding is shown with its toString.
        if (presented != null) {
            text.append("Host key fingerprint: ").append(presented).append("\n");
        }
        if (forwarding != null) {
            text.append("Port forwarding: ").append(forwarding).append("\n");
        }
        text.append("\nDo you want to connect anyway?");
        return text.toString();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Button 0 is Connect. The key is read before super.buttonPressed sets the return code and
        // closes the dialog.
        if (buttonId == 0 && hostKeys != null) {
            result = hostKeys.getPresentedKey(config.getHost(), config.getPort());
        }
        super.buttonPressed(buttonId);
    }

    /** The host key fingerprint the user accepted, or null. */
    public String getResult() {
        return result;
    }
}
