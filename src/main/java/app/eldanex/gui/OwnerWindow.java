/*
 * Base composite for tabs that hold an embedded browser. The constructor creates the browser,
 * hides it and attaches a resize listener. initialize registers the tab's state and ties cleanup
 * to disposal. onPageLoaded records that loading finished and reveals the browser if the tab
 * already has width.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.tabs.Persistable;

/**
 * A tab showing a web page of the program (e.g. the Team Sharing start page) in an embedded browser.
 * The browser stays hidden until the tab is first laid out, so no blank page flashes; subclasses
 * load their page and are told when it has loaded.
 */
public abstract class OwnerWindow extends Composite implements Persistable {

    /** The embedded browser; creating it throws an SWTError where no browser is available. */
    protected final Browser browser;
    /** What becomes visible on the first resize. */
    final Control content;

    private boolean loaded;

    protected OwnerWindow(Composite parent) throws SWTError {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        browser = new Browser(this, SWT.NONE);
        content = browser;
        // Stays hidden until laid out; ResizeShowListener receives this instance so it can reveal
        // the browser.
        content.setVisible(false);
        addControlListener(new ResizeShowListener(this));
    }

    /** Registers the tab's state for the next session. */
    public void initialize() {
        registerState();
        // Cleanup is tied to disposal, so it runs whether only the tab is closed or its parent is
        // disposed.
        addDisposeListener(e -> cleanup());
    }

    /** The tab item showing this page, or null. */
    public ClosableTab getTabModel() {
        Composite parent = getParent();
        // Only a CTabFolder parent is searched; any other parent, or no item holding this control,
        // gives null.
        if (parent instanceof org.eclipse.swt.custom.CTabFolder folder) {
            for (var item : folder.getItems()) {
                if (item.getControl() == this && item instanceof ClosableTab tab) {
                    return tab;
                }
            }
        }
        return null;
    }

    /** Called when the page has loaded; the url is empty for pages set as text. */
    public void onPageLoaded(String url) {
        loaded = true;
        Logger.debug("{} page loaded {}", getClass().getSimpleName(), url);
        // Reveals the browser only once the tab has width; a page that loads before the first
        // layout stays hidden and is left to the resize listener.
        if (!SwtUtils.isDisposed(content) && !content.isVisible() && getSize().x > 0) {
            content.setVisible(true);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
