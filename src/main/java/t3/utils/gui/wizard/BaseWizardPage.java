/*
 * Wizard page that builds its content into a composite laid out by an overridable
 * GridLayoutBuilder and keeps a list of showing listeners. When the page becomes visible, the
 * listeners run in the order they were added, and then refresh asks the container to update its
 * buttons. canLeave and submitActivationCode are hooks that ThemedWizardDialog consults when Back
 * or Next is pressed, and isCurrent tells whether the page is the one on screen.
 */
package t3.utils.gui.wizard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridLayoutBuilder;

/**
 * Base of wizard pages that build their content in {@link #buildPage(Composite)} on a composite
 * laid out by {@link #createLayoutBuilder()}. Each time the page is shown, its showing listeners
 * run and then {@link #refresh()}. In a {@link ThemedWizardDialog} the page is asked before it is
 * left.
 */
public abstract class BaseWizardPage extends WizardPage {

    /**
     * A copy-on-write list lets a listener add further listeners while the list is being run
     * without a ConcurrentModificationException; listeners added during a run first run the next
     * time the page is shown.
     */
    private final List<Runnable> showingListeners = new CopyOnWriteArrayList<>();

    protected BaseWizardPage(String pageName) {
        super(pageName);
    }

    /**
     * The layout of the page's composite.
     */
    protected GridLayoutBuilder<?> createLayoutBuilder() {
        return GridLayoutBuilder.create();
    }

    /**
     * Builds the page's content into its composite.
     */
    protected abstract void buildPage(Composite parent);

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // A fresh builder makes the layout each time a control is created, before buildPage adds
        // any child.
        composite.setLayout(createLayoutBuilder().build());
        buildPage(composite);
        setControl(composite);
    }

    /**
     * Runs the listener each time the page is about to be shown (before its refresh).
     */
    public void addShowingListener(Runnable listener) {
        showingListeners.add(listener);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            showingListeners.forEach(Runnable::run);
            refresh();
        }
    }

    /**
     * Brings the page up to date; runs each time the page is shown.
     */
    public void refresh() {
        // Buttons are updated only once the page sits in a container that already has a current
        // page.
        if (getContainer() != null && getContainer().getCurrentPage() != null) {
            getContainer().updateButtons();
        }
    }

    /**
     * Whether Back or Next may leave the page now.
     */
    public boolean canLeave() {
        return true;
    }

    /**
     * Runs when Next is pressed on this page, before the wizard moves on; false keeps the wizard
     * on the page (the page then moves on by itself when its work is done).
     */
    public boolean submitActivationCode() {
        return true;
    }

    @Override
    public IWizardContainer getContainer() {
        return super.getContainer();
    }

    @Override
    public boolean isCurrentPage() {
        return super.isCurrentPage();
    }

    /**
     * True while the page is the wizard's current page.
     */
    public boolean isCurrent() {
        // False before the page has been added to a wizard shown in a container.
        return getContainer() != null && isCurrentPage();
    }
}
