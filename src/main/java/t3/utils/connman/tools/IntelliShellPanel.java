/*
 * Builds one group per tool. Each group has a radio button for every ToolsOption, plus a path
 * field and a Browse button that are usable only while Custom is chosen and the group is enabled.
 * The chosen options and the paths travel separately: the Primary and Secondary ToolOption methods
 * move the radio choices, while setToolsSettings and getToolsSettings move only the two path
 * texts. A caller restoring the dialog therefore needs both.
 */
package t3.utils.connman.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.tools.ToolsOption;
import t3.utils.tools.ToolsSettings;

/**
 * The MongoDB Tools tab of the connection dialog: where mongodump (primary tool) and
 * mongorestore (secondary tool) are taken from, bundled, from the PATH or a chosen executable.
 */
public class IntelliShellPanel extends Composite {

    private final ToolRow dump;
    private final ToolRow restore;

    public IntelliShellPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.fillDefaults().spacing(10, 10).create());
        setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
        dump = new ToolRow(this, "mongodump");
        restore = new ToolRow(this, "mongorestore");
    }

    /**
     * The radios and the path field of one tool.
     */
    private static final class ToolRow {
        /**
         * Indexed by each option's ordinal, so the array follows the order of
         * ToolsOption.values().
         */
        final Button[] radios = new Button[ToolsOption.values().length];
        final Text pathText;
        final Button browse;

        ToolRow(Composite parent, String tool) {
            Group group = new Group(parent, SWT.NONE);
            group.setText(tool);
            group.setLayout(GridLayoutBuilder.swtDefaults().numColumns(3).margins(10, 5).spacing(10, 5).create());
            group.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).create());
            for (ToolsOption option : ToolsOption.values()) {
                Button radio = new Button(group, SWT.RADIO);
                radio.setText(option.getLabel());
                radio.setData(option);
                // Every other option spans all three columns and so gets a row of its own. Custom
                // takes one column, so when it is the last option, the path field and Browse
                // button created after the loop fill the two cells left in its row.
                radio.setLayoutData(GridDataBuilder.swtDefaults().span(option == ToolsOption.CUSTOM ? 1 : 3, 1).create());
                radio.addListener(SWT.Selection, e -> updateEnablement());
                radios[option.ordinal()] = radio;
            }
            pathText = new Text(group, SWT.BORDER);
            pathText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
            browse = new Button(group, SWT.PUSH);
            browse.setText("Browse...");
            browse.addListener(SWT.Selection, e -> {
                FileDialog dialog = new FileDialog(group.getShell(), SWT.OPEN);
                dialog.setText("Select " + tool + " executable");
                // open returns null when the dialog is cancelled, which leaves the path as it was.
                String path = dialog.open();
                if (path != null) {
                    pathText.setText(path);
                }
            });
            select(ToolsOption.BUNDLED);
        }

        void select(ToolsOption option) {
            // Null means Bundled, and exactly one radio ends up selected. setSelection sends no
            // Selection event, so enablement is updated here by hand.
            ToolsOption chosen = option == null ? ToolsOption.BUNDLED : option;
            for (Button radio : radios) {
                radio.setSelection(radio.getData() == chosen);
            }
            updateEnablement();
        }

        ToolsOption selected() {
            for (Button radio : radios) {
                if (radio.getSelection()) {
                    return (ToolsOption) radio.getData();
                }
            }
            // Reached only when no radio is selected, a state that is then read as Bundled.
            return ToolsOption.BUNDLED;
        }

        void updateEnablement() {
            // The parent of radios[0] is the tool's group, so the path stays disabled while the
            // whole group is disabled, even with Custom chosen.
            boolean custom = selected() == ToolsOption.CUSTOM && radios[0].getParent().getEnabled();
            pathText.setEnabled(custom);
            browse.setEnabled(custom);
        }

        void setEnabled(boolean enabled) {
            // The group and radios are enabled before updateEnablement runs, because
            // updateEnablement reads the group's state.
            radios[0].getParent().setEnabled(enabled);
            for (Button radio : radios) {
                radio.setEnabled(enabled);
            }
            updateEnablement();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dump.setEnabled(enabled);
        restore.setEnabled(enabled);
    }

    public void setToolsSettings(ToolsSettings settings) {
        ToolsSettings shown = settings == null ? new ToolsSettings() : settings;
        dump.pathText.setText(shown.getMongodumpPath());
        restore.pathText.setText(shown.getMongorestorePath());
    }

    public ToolsSettings getToolsSettings() {
        // Whitespace is stripped from both ends. The paths are returned whichever option is
        // selected.
        return new ToolsSettings(dump.pathText.getText().strip(), restore.pathText.getText().strip());
    }

    public void setPrimaryToolOption(ToolsOption option) {
        dump.select(option);
    }

    public ToolsOption getPrimaryToolOption() {
        return dump.selected();
    }

    public void setSecondaryToolOption(ToolsOption option) {
        restore.select(option);
    }

    public ToolsOption getSecondaryToolOption() {
        return restore.selected();
    }
}
