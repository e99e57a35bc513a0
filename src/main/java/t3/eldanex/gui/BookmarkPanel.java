/*
 * Panel of query buttons sharing one State object. The panel's enabled flag is mirrored into it,
 * and each button's listener gets the panel and its resource. The load handler is fixed at
 * construction.
 */
package t3.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import sharing.QueryResource;
import t3.eldanex.gui.queries.SavedQuery;

/**
 * A list of saved queries, one "load" button each; a click hands the query to the load handler
 * while the panel is enabled.
 */
class BookmarkPanel extends Composite {

    /** What the load buttons read when clicked. */
    static final class State {
        /**
         * Read by the button listeners at click time. setEnabled keeps it in step with the widget.
         */
        boolean enabled = true;
        final Consumer<SavedQuery> loadHandler;

        State(Consumer<SavedQuery> loadHandler) {
            this.loadHandler = loadHandler;
        }
    }

    /**
     * One instance for the panel's lifetime, shared by every button added.
     */
    final State state;

    BookmarkPanel(Composite parent, Consumer<SavedQuery> loadHandler) {
        super(parent, SWT.NONE);
        this.state = new State(loadHandler);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        setLayout(layout);
    }

    /** Adds a button that loads the query of the resource. */
    Button addQuery(QueryResource resource, String label) {
        Button button = new Button(this, SWT.PUSH);
        button.setText(label);
        // Buttons fill the single column, so they stack vertically at the panel's width.
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        button.addSelectionListener(new LoadQueryListener(this, resource));
        return button;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The widget is updated first, then the flag the listeners check is set to match.
        super.setEnabled(enabled);
        state.enabled = enabled;
    }
}
