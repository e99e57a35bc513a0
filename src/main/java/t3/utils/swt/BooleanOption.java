/*
 * Wraps one SWT check button in a composite and keeps its own ColumnType state, since the button
 * alone cannot tell the grayed case apart. set copies the state onto the button without notifying
 * anyone. A user click computes the next state from the stored one, shows it through set, then
 * calls every listener. getValue, setValue, setState and addValueListener only forward to get, set
 * and onChange.
 */
package t3.utils.swt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import app.utils.ColumnType;

/**
 * A three-state check box: checked, unchecked, or grayed (MIDDLE) when the items it stands for are
 * mixed. A click on a grayed or unchecked box checks it, a click on a checked box clears it; the
 * listeners then get the new state.
 */
public class BooleanOption extends Composite {

    private final Button button;
    private final List<Consumer<ColumnType>> listeners = new ArrayList<>();
    /**
     * The source of truth for clicks; set overwrites the button's own selection on every click.
     */
    private ColumnType state = ColumnType.FALSE;

    public BooleanOption(Composite parent) {
        this(parent, SWT.NONE);
    }

    public BooleanOption(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        button = new Button(this, SWT.CHECK);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT has already toggled the selection; a grayed box always becomes checked.
                ColumnType next = state == ColumnType.TRUE ? ColumnType.FALSE : ColumnType.TRUE;
                set(next);
                // Listeners get a copy of the list, so one of them may add another listener during
                // notification without a ConcurrentModificationException.
                for (Consumer<ColumnType> listener : new ArrayList<>(listeners)) {
                    listener.accept(next);
                }
            }
        });
    }

    public Button getButton() {
        return button;
    }

    public ColumnType get() {
        return state;
    }

    public ColumnType getValue() {
        return get();
    }

    /**
     * Shows the state without notifying the listeners.
     */
    public void set(ColumnType value) {
        // Null counts as FALSE. MIDDLE shows as selected and grayed, TRUE as selected only.
        state = value == null ? ColumnType.FALSE : value;
        // After the button is disposed, only the state field changes.
        if (!button.isDisposed()) {
            button.setSelection(state != ColumnType.FALSE);
            button.setGrayed(state == ColumnType.MIDDLE);
        }
    }

    public void setValue(ColumnType value) {
        set(value);
    }

    public void setState(ColumnType value) {
        set(value);
    }

    /**
     * Adds a listener told of every state the user clicks to.
     */
    public void onChange(Consumer<ColumnType> listener) {
        // There is no duplicate check, so a listener added twice is called twice per click.
        listeners.add(listener);
    }

    public void addValueListener(Consumer<ColumnType> listener) {
        onChange(listener);
    }

    @Override
    public void setToolTipText(String text) {
        // The button fills the composite, so the tooltip, background and enablement are set on
        // both.
        super.setToolTipText(text);
        button.setToolTipText(text);
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        button.setBackground(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
