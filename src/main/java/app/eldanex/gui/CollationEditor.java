/*
 * Form with two columns that maps a collation Document to widgets and back. setDocument fills the
 * widgets while a loading flag keeps the change listener quiet. Any later edit calls changed,
 * which passes getDocument to the listener. getDocument writes only the fields that differ from
 * their defaults, and it returns empty while the locale is blank.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Edits a collation (locale, strength, case level and order, numeric ordering, alternate, max variable,
 * backwards, normalization). An empty locale means no collation. Every change is passed to the change
 * listener with the collation now shown.
 */
public class CollationEditor extends Composite {

    /**
     * The entry at index 0 of every read-only combo; picking it leaves that field out of the
     * document.
     */
    private static final String DEFAULT = "(default)";
    /**
     * The empty first entry is selected at start, so a new editor begins with no collation.
     */
    private static final String[] LOCALES = {"", "simple", "en", "en_US", "en_GB", "de", "fr", "es", "it", "nl", "pt",
            "sv", "da", "nb", "fi", "pl", "cs", "ru", "tr", "el", "ja", "ko", "zh", "ar", "he", "hi"};

    private final Combo locale;
    private final Combo strength;
    private final Button caseLevel;
    private final Combo caseFirst;
    private final Button numericOrdering;
    private final Combo alternate;
    private final Combo maxVariable;
    private final Button backwards;
    private final Button normalization;
    private final List<Control> inputs = new ArrayList<>();
    private Consumer<Optional<Document>> onChange;
    /**
     * True only while setDocument runs, so that filling the widgets from code does not report
     * changes.
     */
    private boolean loading;

    private CollationEditor(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout(2, false));
        // The locale combo is a DROP_DOWN and so can be typed in. Its Modify listener reports
        // typed text as well as list choices.
        locale = combo("Locale:", SWT.DROP_DOWN, LOCALES);
        strength = combo("Strength:", SWT.READ_ONLY, DEFAULT, "1 (primary)", "2 (secondary)", "3 (tertiary)", "4 (quaternary)", "5 (identical)");
        caseLevel = check("Case level");
        caseFirst = combo("Case first:", SWT.READ_ONLY, DEFAULT, "upper", "lower", "off");
        numericOrdering = check("Numeric ordering");
        alternate = combo("Alternate:", SWT.READ_ONLY, DEFAULT, "non-ignorable", "shifted");
        maxVariable = combo("Max variable:", SWT.READ_ONLY, DEFAULT, "punct", "space");
        backwards = check("Backwards (French accent order)");
        normalization = check("Normalization");
        locale.addListener(SWT.Modify, e -> changed());
    }

    /** The editor, showing the collation given (null for none). */
    public static CollationEditor create(Composite parent, int style, Document collation) {
        CollationEditor editor = new CollationEditor(parent, style);
        editor.setDocument(collation);
        return editor;
    }

    /**
     * Adds a label and a combo as one grid row, selects the first item, and registers the combo
     * for change reporting and enabling.
     */
    private Combo combo(String label, int style, String... items) {
        new Label(this, SWT.NONE).setText(label);
        Combo combo = new Combo(this, style);
        combo.setItems(items);
        combo.select(0);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        combo.addListener(SWT.Selection, e -> changed());
        inputs.add(combo);
        return combo;
    }

    /**
     * A check box spans both grid columns, since it has no separate label.
     */
    private Button check(String text) {
        Button button = new Button(this, SWT.CHECK);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        button.addListener(SWT.Selection, e -> changed());
        inputs.add(button);
        return button;
    }

    private void changed() {
        if (!loading && onChange != null) {
            onChange.accept(getDocument());
        }
    }

    public void setOnChange(Consumer<Optional<Document>> onChange) {
        this.onChange = onChange;
    }

    /** Shows the collation; null clears the editor. Tells the change listener nothing. */
    public void setDocument(Document collation) {
        loading = true;
        try {
            Document value = collation == null ? new Document() : collation;
            locale.setText(value.get("locale") instanceof String text ? text : "");
            // The strength's combo index equals its value: 3 selects "3 (tertiary)". Values
            // outside 1 to 5, or values that are not numbers, fall back to the default entry.
            strength.select(value.get("strength") instanceof Number number && number.intValue() >= 1 && number.intValue() <= 5
                    ? number.intValue() : 0);
            // Only Boolean.TRUE ticks a box; false, null or any other type leaves it unticked.
            caseLevel.setSelection(Boolean.TRUE.equals(value.get("caseLevel")));
            select(caseFirst, value.get("caseFirst"));
            numericOrdering.setSelection(Boolean.TRUE.equals(value.get("numericOrdering")));
            select(alternate, value.get("alternate"));
            select(maxVariable, value.get("maxVariable"));
            backwards.setSelection(Boolean.TRUE.equals(value.get("backwards")));
            normalization.setSelection(Boolean.TRUE.equals(value.get("normalization")));
        } finally {
            loading = false;
        }
    }

    private static void select(Combo combo, Object value) {
        // A value that is not in the list gives indexOf -1, which Math.max turns into the default
        // entry; for example, caseFirst "title" shows "(default)".
        int index = value == null ? 0 : combo.indexOf(String.valueOf(value));
        combo.select(Math.max(0, index));
    }

    /** The collation shown; empty when no locale is chosen. */
    public Optional<Document> getDocument() {
        // The locale is trimmed, so text made only of spaces also counts as no collation.
        String localeText = locale.getText().trim();
        if (localeText.isEmpty()) {
            return Optional.empty();
        }
        Document collation = new Document("locale", localeText);
        if (strength.getSelectionIndex() > 0) {
            // The selection index is written as the strength number, for example index 2 becomes
            // strength 2.
            collation.append("strength", strength.getSelectionIndex());
        }
        putFlag(collation, "caseLevel", caseLevel);
        putChoice(collation, "caseFirst", caseFirst);
        putFlag(collation, "numericOrdering", numericOrdering);
        putChoice(collation, "alternate", alternate);
        putChoice(collation, "maxVariable", maxVariable);
        putFlag(collation, "backwards", backwards);
        putFlag(collation, "normalization", normalization);
        return Optional.of(collation);
    }

    private static void putFlag(Document collation, String key, Button button) {
        if (button.getSelection()) {
            // Flags are only ever written as true, so an unticked box leaves its key out rather
            // than writing false.
            collation.append(key, true);
        }
    }

    private static void putChoice(Document collation, String key, Combo combo) {
        if (combo.getSelectionIndex() > 0) {
            // The combo's visible text is written as it is, for example caseFirst "upper", or
            // maxVariable "space".
            collation.append(key, combo.getText());
        }
    }

    public void setEditable(boolean editable) {
        locale.setEnabled(editable);
        // Every registered combo and check box is enabled or disabled; the labels are left as they
        // are.
        inputs.forEach(input -> input.setEnabled(editable));
    }

    /** Shows the collation without letting it be changed. */
    public void makeReadOnly() {
        // Simply calls setEditable(false), so a later setEditable(true) makes the editor editable
        // again.
        setEditable(false);
    }
}
