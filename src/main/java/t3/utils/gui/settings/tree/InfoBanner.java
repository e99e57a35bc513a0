/*
 * Builds a one-column banner with a wrapping label for the information text and a row of two
 * links, and routes clicks on the links by their href to the given BannerActions. The owner fills
 * the label through show and recolours the banner through setColors. Both return at once once the
 * banner is disposed, and show lays the parent out again so the banner's height follows the
 * wrapped text.
 */
package t3.utils.gui.settings.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.common.license.DisplayInfoProvider;
import t3.utils.gui.preferences.BannerActions;

/**
 * The banner above the preferences tree: the licence (or account) in force, with links to the
 * "Profile and License" page and to copy the information.
 */
public class InfoBanner extends ThemedComposite {

    private final Label infoLabel;
    private final Link actionsLink;

    public InfoBanner(Composite parent, BannerActions actions) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 15;
        layout.marginHeight = 8;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        infoLabel = new Label(this, SWT.WRAP);
        infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        actionsLink = new Link(this, SWT.NONE);
        actionsLink.setText("<a href=\"profile\">Profile and License</a>   <a href=\"copy\">Copy info</a>");
        // The href decides the action: "copy" copies the info, and any other target opens the
        // profile page.
        actionsLink.addListener(SWT.Selection, event -> {
            if ("copy".equals(event.text)) {
                actions.copyInfo();
            } else {
                actions.showProfile();
            }
        });
    }

    /**
     * Shows the information of the provider (e.g. the licence in force).
     */
    public void show(DisplayInfoProvider provider) {
        if (isDisposed()) {
            return;
        }
        // A null provider clears the text instead of failing.
        infoLabel.setText(provider == null ? "" : provider.getDisplayInfoString());
        // The wrapped text may now need more or fewer lines, so the parent is laid out again with
        // the changed flag on and all descendants included.
        getParent().layout(true, true);
    }

    public void setColors(Color background, Color foreground) {
        if (isDisposed()) {
            return;
        }
        setBackground(background);
        setForeground(foreground);
        // SWT children do not inherit the foreground, so the label gets it explicitly, while the
        // background reaches it through the forced background mode of ThemedComposite.
        infoLabel.setForeground(foreground);
    }
}
