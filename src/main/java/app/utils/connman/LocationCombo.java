package app.utils.connman;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * The folder combo of a save dialog ("Location"). While the location is restricted (team sharing
 * only allows shared folders), its tooltip says why saving is not possible there.
 */
public class LocationCombo {

    private final Composite parent;
    private final AtomicBoolean restricted;

    public LocationCombo(Composite parent, AtomicBoolean restricted) {
        this.parent = parent;
        this.restricted = restricted;
    }

    /** Creates the (read-only) combo; the dialog fills it with its folders. */
    public Combo create() {
        Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        combo.setVisibleItemCount(15);
        combo.addListener(SWT.Selection, event -> combo.setToolTipText(restricted.get()
                ? "Queries can only be saved in a shared folder; please choose one." : null));
        return combo;
    }
}
