/*
 * Lays a text field, a Browse button and a Reset button in three unpadded grid columns. Every new
 * value, whether typed or set through setValue by Browse, Reset or other code, fires the field's
 * modify listener. That listener is the one place that recolours the text and calls onChange.
 * isValid accepts non-blank text that Path.of can parse; it does not check that the path exists.
 */
package app.utils.gui;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A folder or file path: a text field, a "Browse..." button that asks for the path and a "Reset"
 * button that puts back the path the field started with. The field is red while the path is not
 * a valid one.
 */
public class PathField extends Composite {

    private final Text text;

    /**
     * @param onChange told each new value
     * @param browse   asks the user for a path; null when cancelled
     * @param reset    the path Reset puts back
     */
    public PathField(Composite parent, Consumer<String> onChange, Supplier<String> browse, Supplier<String> reset) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        text = new Text(this, SWT.BORDER | SWT.SINGLE);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        text.addModifyListener(e -> {
            // A null foreground restores the default colour; validity is re-checked on every
            // change, so the colour follows the current text.
            text.setForeground(isValid() ? null : getDisplay().getSystemColor(SWT.COLOR_RED));
            onChange.accept(text.getText());
        });

        Button browseButton = new Button(this, SWT.PUSH);
        browseButton.setText("Browse...");
        browseButton.addListener(SWT.Selection, e -> {
            String path = browse.get();
            if (path != null) {
                setValue(path);
            }
        });

        Button resetButton = new Button(this, SWT.PUSH);
        resetButton.setText("Reset");
        // Unlike Browse, a null from reset is not skipped; setValue turns it into an empty field,
        // which shows as invalid.
        resetButton.addListener(SWT.Selection, e -> setValue(reset.get()));
    }

    public void setValue(String value) {
        text.setText(value == null ? "" : value);
    }

    public String getValue() {
        return text.getText();
    }

    /** Told (with a Modify event) each time the path changes. */
    public void addChangeListener(Listener listener) {
        // Listeners added here run after the constructor's onChange listener, in the order they
        // were added, and see the same change.
        text.addListener(SWT.Modify, listener);
    }

    /** True for a non-blank path the file system accepts. */
    public boolean isValid() {
        String value = text.getText();
        // Blank covers empty and whitespace-only text such as "  ".
        if (value.isBlank()) {
            return false;
        }
        try {
            // Path.of only parses the string; InvalidPathException comes from characters the
            // platform rejects, such as a NUL character.
            Path.of(value);
            return true;
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
