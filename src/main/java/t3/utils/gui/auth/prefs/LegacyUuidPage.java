/*
 * Offers one radio button per legacy UUID byte order and stores the chosen one under a single
 * preference key. The ENCODINGS rows tie each radio's index to the value written to and read from
 * the settings, so the array order fixes which button means what. loadSettings runs at the end of
 * createControl, so the radios reflect the stored choice as soon as the page is built.
 */
package t3.utils.gui.auth.prefs;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.preferences.BasePage;
import t3.utils.settings.AppSettings;

/**
 * Preferences page for legacy UUIDs (binary subtype 3): the byte order the drivers of other
 * languages wrote them in, used to show and enter such values.
 */
public class LegacyUuidPage extends BasePage {

    static final String ENCODING = "legacyUuidEncoding";

    /** The legacy encodings, as stored and as shown. */
    static final String[][] ENCODINGS = {
            {"JAVA_LEGACY", "Java legacy (byte order of the old Java driver)"},
            {"CSHARP_LEGACY", "C# legacy (byte order of the old .NET driver)"},
            {"PYTHON_LEGACY", "Python legacy (byte order as is)"},
            {"UNSPECIFIED", "Show the raw binary value"}};

    private final Button[] radios = new Button[ENCODINGS.length];

    public LegacyUuidPage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        createContentArea(parent, 1);
        Label intro = new Label(contentArea, SWT.WRAP);
        intro.setText("Legacy UUIDs (binary subtype 3) were stored in a different byte order by each driver. "
                + "Choose the one your applications used:");
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        data.widthHint = 450;
        intro.setLayoutData(data);
        Group group = new Group(contentArea, SWT.NONE);
        group.setText("Legacy UUID encoding");
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        for (int i = 0; i < ENCODINGS.length; i++) {
            final int index = i;
            addSearchable(() -> {
                // Each radio is created inside the searchable supplier and put in its slot in
                // radios, which save and loadSettings read by the same index.
                radios[index] = new Button(group, SWT.RADIO);
                radios[index].setText(ENCODINGS[index][1]);
                return new Pair<>(ENCODINGS[index][1], radios[index]);
            });
        }
        finishContentArea();
        loadSettings();
    }

    @Override
    protected void save() {
        for (int i = 0; i < radios.length; i++) {
            // Only the selected radio's stored value is written; with none selected, nothing is
            // stored.
            if (radios[i].getSelection()) {
                AppSettings.getInstance().prefs().put(ENCODING, ENCODINGS[i][0]);
            }
        }
    }

    @Override
    protected void loadSettings() {
        java.util.Set<String> stored = AppSettings.getInstance().prefs().get(ENCODING);
        // The preference holds a set of values and the first one is used; with none stored the
        // first row applies, e.g. Java legacy, and a value that matches no row leaves every radio
        // unselected.
        String encoding = stored == null || stored.isEmpty() ? ENCODINGS[0][0] : stored.iterator().next();
        for (int i = 0; i < radios.length; i++) {
            radios[i].setSelection(ENCODINGS[i][0].equals(encoding));
        }
    }
}
