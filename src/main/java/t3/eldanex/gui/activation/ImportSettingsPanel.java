/*
 * Shows one check box per importable settings file, labelled with its name and with the other
 * installation's path as tooltip; getSelected reads the ticked names back in the map's order, and
 * selectedOf lets callers ask even when no panel was built.
 */
package t3.eldanex.gui.activation;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Lets the user pick which settings of another installation on this machine to take over: one
 * check box per item (all ticked at first).
 */
public class ImportSettingsPanel extends Composite {

    /**
     * Keyed by the shown name, which is what getSelected returns; insertion order follows the
     * given map.
     */
    private final Map<String, Button> boxes = new LinkedHashMap<>();

    /**
     * @param settings the importable items: name shown to the user, file of the other installation
     */
    public ImportSettingsPanel(Composite parent, Map<String, Path> settings) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label intro = new Label(this, SWT.WRAP);
        intro.setText("Settings of another installation were found on this computer. Take over:");
        intro.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        for (Map.Entry<String, Path> item : settings.entrySet()) {
            Button box = new Button(this, SWT.CHECK);
            box.setText(item.getKey());
            box.setToolTipText(item.getValue().toString());
            // Everything starts ticked, so finishing without changes takes over all the files
            // found.
            box.setSelection(true);
            boxes.put(item.getKey(), box);
        }
    }

    /**
     * The names of the ticked items.
     */
    public Set<String> getSelected() {
        Set<String> selected = new LinkedHashSet<>();
        boxes.forEach((name, box) -> {
            // Disposed boxes are skipped, so a panel whose widgets are gone yields an empty set
            // instead of an SWT error.
            if (!box.isDisposed() && box.getSelection()) {
                selected.add(name);
            }
        });
        return selected;
    }

    /**
     * The ticked items of the panel; empty when there is no panel.
     */
    public static Set<String> selectedOf(ImportSettingsPanel panel) {
        // A null or disposed panel gives an immutable empty set.
        return panel == null || panel.isDisposed() ? Collections.emptySet() : panel.getSelected();
    }
}
