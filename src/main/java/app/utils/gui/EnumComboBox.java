/*
 * Wraps a read-only SWT Combo whose item at index i is the label of values.get(i), so a selection
 * index maps straight back to its value. User selections reach the registered consumers through
 * fireSelectionChanged, while setSelected changes only the widget. The several getter, setter and
 * listener names are each aliases of one method.
 */
package app.utils.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only combo whose items are values (usually enum constants) shown through a label function. The user's
 * selection is reported to the selection consumers; selecting from code does not report it unless
 * {@link #fireSelectionChanged()} is called.
 */
public class EnumComboBox<T> extends Composite {
    private final Combo combo;
    /**
     * A private copy of the caller's list, so later changes to that list cannot get out of step
     * with the combo's items.
     */
    private final List<T> values;
    /**
     * Copy-on-write lets a consumer add other consumers while it is being notified; the loop
     * already running keeps its snapshot and does not call the new ones.
     */
    private final List<Consumer<T>> selectionConsumers = new CopyOnWriteArrayList<>();

    /** A combo listing the values, the first one selected. */
    public EnumComboBox(Composite parent, List<T> values, Function<T, String> labelProvider) {
        // An empty list gives a null initial value, which leaves nothing selected.
        this(parent, values, values.isEmpty() ? null : values.get(0), labelProvider);
    }

    /** A combo listing the values, with {@code initial} selected. */
    public EnumComboBox(Composite parent, List<T> values, T initial, Function<T, String> labelProvider) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        this.values = new ArrayList<>(values);
        this.combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (T value : this.values) {
            combo.add(labelProvider.apply(value));
        }
        // Shows between 1 and 20 rows: 5 values show 5 rows, 35 values show 20, and an empty list
        // still shows 1.
        combo.setVisibleItemCount(Math.max(1, Math.min(this.values.size(), 20)));
        setSelected(initial);
        // Only user selections fire this event; combo.select called from code does not, which is
        // why setSelected stays silent.
        combo.addListener(SWT.Selection, e -> fireSelectionChanged());
    }

    /** A combo listing all constants of the enum, with {@code initial} selected. */
    public static <E extends Enum<E>> EnumComboBox<E> create(Composite parent, Class<E> enumClass, E initial,
                                                            Function<E, String> labelProvider) {
        // getEnumConstants returns the constants in declaration order, which becomes the order of
        // the items.
        return new EnumComboBox<>(parent, Arrays.asList(enumClass.getEnumConstants()), initial, labelProvider);
    }

    /** The combo widget inside. */
    public Combo getCombo() {
        return combo;
    }

    // region selection

    /** The selected value, or null when nothing is selected. */
    public T getSelected() {
        int index = combo.getSelectionIndex();
        // An index of -1 means no selection, for example after setSelected with a value that is
        // not listed.
        return index < 0 ? null : values.get(index);
    }

    public T getSelection() { return getSelected(); }

    public T getSelectedValue() { return getSelected(); }

    public T getSelectedItem() { return getSelected(); }

    /** Selects the value (nothing when it is not listed), without reporting it to the consumers. */
    public void setSelected(T value) {
        // indexOf uses equals and finds the first match, so with duplicate values the first one is
        // selected; a value not in the list clears the selection.
        int index = values.indexOf(value);
        if (index >= 0) {
            combo.select(index);
        } else {
            combo.deselectAll();
        }
    }

    public void setSelectedItem(T value) { setSelected(value); }

    public void select(T value) { setSelected(value); }

    // endregion

    // region listeners

    /** Adds a consumer that receives the newly selected value. */
    public void addSelectionConsumer(Consumer<T> consumer) {
        selectionConsumers.add(consumer);
    }

    public void addSelectionListener(Consumer<T> consumer) { addSelectionConsumer(consumer); }

    public void onSelect(Consumer<T> consumer) { addSelectionConsumer(consumer); }

    public void onChange(Consumer<T> consumer) { addSelectionConsumer(consumer); }

    /** Reports the current selection to the consumers. */
    public void fireSelectionChanged() {
        T selected = getSelected();
        for (Consumer<T> consumer : selectionConsumers) {
            // Consumers receive null when nothing is selected.
            consumer.accept(selected);
        }
    }

    // endregion

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        combo.setEnabled(enabled);
    }

    @Override
    public boolean setFocus() {
        return combo.setFocus();
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        combo.setToolTipText(text);
    }
}
