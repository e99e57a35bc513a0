/*
 * Creates the widgets of one export option inside an ExportOptionGroup: a radio button, a wrapping
 * description beneath it and, when link text is set, a styled link. Selecting the button, or a
 * primary-button press on the description, passes this object to every Consumer in listeners.
 * Registering with the group at the end of construction adds the group's handler, which keeps a
 * single option selected. Callers can show, hide or resize the row through its outer composite's
 * grid data.
 */
package t3.utils.export.options;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;

public class ExportOptionButton {
    private Composite container;
    private Button radioButton;
    private Label descriptionLabel;
    private Link linkLabel;
    /**
     * Package-private so OwnerSelectionListener and OwnerMouseListener can iterate it; filled
     * through addSelectionConsumer, which the group calls from addOption.
     */
    List listeners = new ArrayList();

    public ExportOptionButton(ExportOptionGroup container, ExportOption exportOption) {
        buildUi(container, exportOption);
    }

    /**
     * The parameter named container is the group, while this.container is the row composite
     * created here; the first line keeps the two apart.
     */
    private void buildUi(ExportOptionGroup container, ExportOption exportOption) {
        this.container = new Composite(container, SWT.NONE);
        this.container.setLayout(GridLayoutBuilder.builder().margins(0, 0).spacing(-1, 0).build());
        this.container.setLayoutData(GridDataBuilder.builder().padding(4, 4).grab(true, false).build());

        // Each radio button sits in its own row composite, and SWT links radio buttons only within
        // one parent, so SWT does not deselect the others; the group's handler does that.
        radioButton = new Button(this.container, SWT.RADIO);
        radioButton.setFont(FontSettings.getFont(FontKey.RADIO_BUTTON_MAIN_FONT, Display.getDefault()));
        radioButton.setText(exportOption.getButtonText());
        radioButton.setSelection(exportOption.isChecked());
        // A click reaches listeners through OwnerSelectionListener, so the group's handler clears
        // every row and then selects this one.
        radioButton.addSelectionListener(new OwnerSelectionListener(this));

        Composite labelContainer = new Composite(this.container, SWT.NONE);
        labelContainer.setLayout(GridLayoutBuilder.builder().insets(14, 0, 0, 0).build());
        labelContainer.setLayoutData(GridDataBuilder.builder().padding(4, 4).grab(true, false).build());

        // The description wraps to the available width.
        descriptionLabel = new Label(labelContainer, SWT.WRAP);
        descriptionLabel.setFont(FontSettings.getFont(FontKey.RADIO_BUTTON_DESCRIPTION_FONT, Display.getDefault()));
        descriptionLabel.setLayoutData(GridDataBuilder.builder().padding(4, 4).grab(true, true).build());
        descriptionLabel.setText(exportOption.getDescription());
        // The tooltip goes on both the button and the description, and only when it is non-empty;
        // null and the empty string both leave them without one.
        if (!Strings.isNullOrEmpty(exportOption.getTooltip())) {
            radioButton.setToolTipText(exportOption.getTooltip());
            descriptionLabel.setToolTipText(exportOption.getTooltip());
        }

        // Lets a press on the description text select the option as though the radio button itself
        // had been clicked.
        descriptionLabel.addMouseListener(new OwnerMouseListener(this));

        if (!Strings.isNullOrEmpty(exportOption.getLinkText())) {
            linkLabel = new Link(labelContainer, SWT.WRAP);
            linkLabel.setFont(FontSettings.getFont(FontKey.RADIO_BUTTON_LINK_FONT, Display.getDefault()));
            linkLabel.setLayoutData(GridDataBuilder.builder().padding(4, 4).grab(true, true).build());
            linkLabel.setText(exportOption.getLinkText());
            SwtUtils.styleAsLink(linkLabel);
        }

        // The action receives labelContainer, so any widgets it creates are placed after the
        // description and the link.
        if (exportOption.getAction() != null) {
            exportOption.getAction().accept(labelContainer);
        }

        // Registers this row with the group, which stores it and adds the shared handler to
        // listeners.
        container.addOption(this);
    }

    public void setEnabled(boolean enabled) {
        radioButton.setEnabled(enabled);
        // Only the button and the description change; the link and any widgets added by the action
        // keep their state.
        descriptionLabel.setEnabled(enabled);
    }

    public boolean isEnabled() {
        // Reflects the radio button only; setEnabled keeps the description in step with it.
        return radioButton.isEnabled();
    }

    public void setSelected(boolean selected) {
        radioButton.setSelection(selected);
    }

    public void focus() {
        radioButton.setFocus();
    }

    public void addSelectionConsumer(Consumer selectionHandler) {
        listeners.add(selectionHandler);
    }

    public void setVisible(boolean visible) {
        container.setVisible(visible);
    }

    /** The grid data of the button's row (e.g. to exclude a hidden option from the layout). */
    public GridData getGridData() {
        return getLayoutData();
    }

    public GridData getLayoutData() {
        // The cast relies on buildUi having set a GridData on the row composite; getGridData
        // returns this same object.
        return (GridData) container.getLayoutData();
    }
}
