/*
 * Resizable dialog that lists managed jobs of one task type and lets the user pick one to load.
 * createDialogArea builds a header and a TaskLoadPanel. The panel's selection callback keeps
 * loadedItem and the Load button in step, and the panel also receives load as a handler. load
 * closes the dialog with OK only when the remembered job is loadable, after which the caller reads
 * the job through getLoadedItem. The callback writes to loadButton, which
 * createButtonsForButtonBar assigns.
 */
package t3.utils.export.wizard;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.widgets.ButtonFactory;
import org.eclipse.jface.widgets.WidgetFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import task.model.ManagedJob;
import t3.task.feature.FeatureGate;
import app.utils.Platform;
import t3.utils.export.options.TaskLoadPanel;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class LoadTaskDialog
        extends TrayDialog {

    /**
     * Job chosen through the selection callback. It is null whenever zero or several jobs are
     * selected, and the caller reads it through getLoadedItem after an OK return.
     */
    private ManagedJob loadedItem;

    /**
     * The only task type the panel lists and the header describes; each of them receives it
     * wrapped in a one-element set.
     */
    private final FeatureGate taskType;
    private Button loadButton;

    public LoadTaskDialog(Shell shell, FeatureGate taskType) {
        super(shell);
        this.taskType = taskType;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(GridLayoutBuilder.builder()
                .margins(0, 0)
                .build());
        composite.setLayoutData(GridDataBuilder.builder()
                .span(4, 4)
                .grab(true, true)
                .build());

        buildHeader(composite);

        // Exactly one selected job sets loadedItem, and Load is enabled only if that job is
        // neither running nor finished. Selecting zero or two jobs clears the item and disables
        // the button, so load then does nothing.
        Consumer<List<ManagedJob>> selectionHandler = items -> {
            if (items.size() != 1) {
                this.loadedItem = null;
                this.loadButton.setEnabled(false);
            } else {
                this.loadedItem = items.get(0);
                this.loadButton.setEnabled(!this.loadedItem.isRunning() && !this.loadedItem.isFinished());
            }
        };

        Composite content = new Composite(composite, SWT.NONE);
        content.setLayout(GridLayoutBuilder.defaultBuilder()
                .padding(15, 15, 0, 6)
                .build());
        content.setLayoutData(GridDataBuilder.builder()
                .span(4, 4)
                .grab(true, true)
                .size(-1, 400)
                .build());

        // this::load is passed as a second handler, so the panel can trigger the same loadable
        // check that the Load button uses.
        new TaskLoadPanel(content, selectionHandler, this::load, Set.of(taskType));

        return composite;
    }

    /**
     * Two nested composites: the outer one carries only bottom padding and the header styling, and
     * the inner one holds the title and the task-set description in their dialog fonts.
     */
    private void buildHeader(Composite parent) {
        Composite header = new Composite(parent, SWT.NONE);
        header.setLayout(GridLayoutBuilder.builder()
                .columns(1)
                .margins(0, 0)
                .padding(0, 0, 0, 9)
                .spacing(0, 0).build());
        header.setLayoutData(GridDataBuilder.builder()
                .span(4, 4)
                .grab(true, false)
                .build());

        Composite inner = new Composite(header, SWT.NONE);
        inner.setLayout(GridLayoutBuilder.builder()
                .columns(1)
                .padding(14, 14, 16, 15)
                .spacing(0, 3)
                .build());
        inner.setLayoutData(GridDataBuilder.builder()
                .span(4, 4)
                .grab(true, false)
                .build());

        Label title = new Label(inner, SWT.LEFT);
        title.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        title.setText(TaskLoadPanel.getTitle());
        title.setLayoutData(GridDataBuilder.builder()
                .grab(true, false)
                .build());

        CLabel description = new CLabel(inner, SWT.NONE);
        description.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_DESCRIPTION_FONT, Display.getDefault()));
        description.setText(TaskLoadPanel.describeTaskSet(Set.of(taskType)));
        description.setLayoutData(GridDataBuilder.builder()
                .grab(true, false)
                .build());

        SwtUtils.styleAsHeader(header);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        GridLayout layout = (GridLayout) parent.getLayout();
        // The Load button comes from a factory rather than from createButton, and JFace's
        // createButton adds its own column for each button it creates. This increment therefore
        // reserves the column for Load.
        layout.numColumns++;

        ButtonFactory loadButtonBuilder = WidgetFactory.button(SWT.PUSH)
                .text("Load")
                .font(JFaceResources.getDialogFont())
                .data(0)
                .onSelect(event -> load());

        // On Windows the load button comes before the cancel button
        if (Platform.isWindows()) {
            this.loadButton = loadButtonBuilder.create(parent);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        } else {
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            this.loadButton = loadButtonBuilder.create(parent);
        }

        // Making Load the default button lets Enter trigger it. The null check covers a parent
        // that has no shell.
        Shell shell = parent.getShell();
        if (shell != null) {
            shell.setDefaultButton(this.loadButton);
        }
        // Gives Load the same sizing that createButton applies to the Cancel button.
        setButtonLayoutData(this.loadButton);
    }

    private void load() {
        // Nothing happens when no single job is selected or when the job reports it cannot be
        // loaded, so the dialog stays open. This also covers a running job selected while the
        // button is disabled.
        if (this.loadedItem != null && this.loadedItem.isLoadable()) {
            setReturnCode(Window.OK);
            close();
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    public ManagedJob getLoadedItem() {
        return this.loadedItem;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Load task");
    }
}
