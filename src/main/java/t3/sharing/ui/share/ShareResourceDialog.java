/*
 * Shows a title-area dialog where the user types recipient addresses for one ShareableResource,
 * checks them on every edit, and passes the list to FolderRepository.quickShare when Share is
 * pressed. The text field's modify listener calls validate. validate reparses the text through
 * getRecipients and enables the Share button only for a non-empty list of valid addresses. When
 * sharing fails, the dialog stays open with an error message so the user can try again.
 */
package t3.sharing.ui.share;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import sharing.model.FolderRepository;
import t3.sharing.ShareableResource;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Quick-shares one resource (a connection or a saved query) with other users: they get an
 * invitation to a copy of it.
 */
public class ShareResourceDialog extends TitleAreaDialog {

    private final ShareableResource resource;
    private Text recipientsText;

    public ShareResourceDialog(Shell parentShell, ShareableResource resource) {
        super(parentShell);
        this.resource = resource;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Quick Share");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Quick Share \"" + resource.getName() + "\"");
        setMessage("Enter the email addresses of the people to share it with, separated by commas.");
        Composite panel = new Composite(area, SWT.NONE);
        panel.setLayout(new GridLayout(2, false));
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new Label(panel, SWT.NONE).setText("Share with:");
        recipientsText = new Text(panel, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 360;
        recipientsText.setLayoutData(data);
        // Validation runs on every edit, so the error message and the Share button always match
        // the current text.
        recipientsText.addModifyListener(e -> validate());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "&Share", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // Called here because the buttons exist only from this point; the dialog therefore starts
        // with Share disabled, since the field is still empty.
        validate();
    }

    /** The entered addresses, trimmed, without empty entries. */
    List<String> getRecipients() {
        return Arrays.stream(recipientsText.getText().split("[,;\\s]+"))
                .map(String::strip)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    private void validate() {
        // The modify listener can fire before createButtonsForButtonBar has made the Share button;
        // without this guard the getButton calls below would act on a missing button.
        if (getButton(IDialogConstants.OK_ID) == null) {
            return;
        }
        List<String> recipients = getRecipients();
        // Only the first invalid address is reported; the later ones are checked again once it is
        // corrected.
        String invalid = recipients.stream().filter(r -> !EmailValidator.getInstance().isValid(r)).findFirst().orElse(null);
        setErrorMessage(invalid == null ? null : "\"" + invalid + "\" is not a valid email address.");
        getButton(IDialogConstants.OK_ID).setEnabled(!recipients.isEmpty() && invalid == null);
    }

    @Override
    protected void okPressed() {
        // super.okPressed closes the dialog, so it runs only when quickShare reports success;
        // otherwise the entered addresses stay in the field for another attempt.
        if (FolderRepository.quickShare(resource, getRecipients())) {
            super.okPressed();
        } else {
            MessageDialogs.showErrorMessage(getShell(), "Quick Share failed",
                    "\"" + resource.getName() + "\" could not be shared. Please try again later.");
        }
    }
}
