/*
 * Bundles the controls and callbacks that the context picker popup needs from its owner into one
 * immutable value; the popup can read them through the get methods below.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Control;

/**
 * What the context picker popup is attached to and reports to: the control it opens at, which targets are
 * attached, and what to do when a target is picked, the filter changes, the clear-all shortcut is pressed or the
 * popup hides.
 */
record PopupHost(Control anchor, Control positionControl, Predicate<FilterTarget> filterPredicate,
        Consumer<FilterTarget> onSelect, Consumer<String> onFilterChange, Runnable onShortcut, Runnable onHide,
        BooleanSupplier bypassCheck) {

    /**
     * These get methods return the record components unchanged, alongside the accessors the record
     * already generates.
     */
    Control getAnchor() {
        return anchor;
    }

    Control getPositionControl() {
        return positionControl;
    }

    Predicate<FilterTarget> getFilterPredicate() {
        return filterPredicate;
    }

    Consumer<FilterTarget> getOnSelect() {
        return onSelect;
    }

    Consumer<String> getOnFilterChange() {
        return onFilterChange;
    }

    Runnable getOnShortcut() {
        return onShortcut;
    }

    Runnable getOnHide() {
        return onHide;
    }

    /** True when picking an unattached target must be refused (the context is locked). */
    BooleanSupplier getBypassCheck() {
        return bypassCheck;
    }
}
