package app.utils.gui;

import java.util.List;
import java.util.function.Function;
import org.eclipse.swt.widgets.Composite;

/** placeholder */
public class EnumComboBox<T> extends Composite {
    public EnumComboBox(Composite parent, List<T> values, Function<T, String> f) { super(parent, 0); }
    public EnumComboBox(Composite parent, List<T> values, T initial, Function<T, String> f) { super(parent, 0); }
}
