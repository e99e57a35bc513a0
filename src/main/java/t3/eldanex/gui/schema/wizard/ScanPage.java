/*
 * Wizard page where the user picks how documents are scanned: quick (the first 200), full, custom
 * (order plus count), or none; full is always present and the others depend on the allow flags.
 * Each option's selection consumer writes its ScanMethod and count into the shared PageOptions,
 * then asks the container to update its buttons, which consults isPageComplete. refresh restores
 * the widgets from the stored options inside ScanWizard, and otherwise picks a default and writes
 * it back. Under QueryExportWizard it shows quick only for a limited query and custom only for a
 * filtered one.
 */
package t3.eldanex.gui.schema.wizard;

import java.util.Arrays;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import t3.eldanex.gui.schema.PageOptions;
import t3.eldanex.gui.schema.ScanMethod;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import app.utils.AppRuntime;
import app.utils.gui.EnumComboBox;
import t3.utils.export.options.ExportOption;
import t3.utils.export.options.ExportOptionButton;
import t3.utils.export.options.ExportOptionGroup;
import t3.utils.export.wizard.QueryExportWizard;
import t3.utils.gui.wizard.BasePage;

public class ScanPage extends BasePage {
    /**
     * Mutated in place by the consumers and by refresh; ScanWizard passes its own copy, so the
     * page's choices land there.
     */
    private final PageOptions scanOptions;
    private final boolean allowNoScan;
    private final boolean allowQuickScan;
    private final boolean allowCustomScan;
    /**
     * Stays null when quick scan is not allowed, just as customComposite stays null without custom
     * scan; the null checks in the consumers depend on this.
     */
    private ExportOptionButton quickScanItem = null;
    private ExportOptionButton customScanItem;
    ExportOptionButton fullScanItem;
    private ExportOptionButton notScanItem;
    private Composite customComposite = null;
    EnumComboBox orderCombo;
    Spinner countSpinner;

    public ScanPage(PageOptions scanOptions,
                    boolean allowNoScan,
                    boolean allowQuickScan,
                    boolean allowCustomScan) {
        super("scanPage");
        this.setTitle("Scan method");
        this.setDescription("Select the method " + AppRuntime.getDisplayName() + " should use to scan documents");
        this.scanOptions = scanOptions;
        this.allowNoScan = allowNoScan;
        this.allowQuickScan = allowQuickScan;
        this.allowCustomScan = allowCustomScan;
    }

    @Override
    public void createPageContent(Composite parent) {
        // Removes spacing on both the shell and the page parent so the header sits flush.
        getShell().setLayout(GridLayoutBuilder.create()
                .spacing(0, 0)
                .build());
        parent.setLayout(GridLayoutBuilder.create()
                .spacing(0, 0)
                .build());
        this.createHeader(parent, this.getTitle(), this.getDescription());
        ExportOptionGroup formatGroup = new ExportOptionGroup(parent, SWT.NONE);
        formatGroup.setLayout(GridLayoutBuilder.create()
                .padding(15, 15, 0, 6)
                .margins(-1, 15)
                .build());

        formatGroup.setLayoutData(GridDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .grab(true, false)
                .build());

        if (allowQuickScan) {
            this.quickScanItem = new ExportOptionButton(formatGroup, new ExportOption(
                    "Quick scan",
                    AppRuntime.getDisplayName()
                            + " will scan the first 200 documents in the selected source.\nThe scan will be short but it may not be able to discover the complete schema."));
            this.quickScanItem.addSelectionConsumer((button) -> {
                // Picking any option other than Custom greys out the order combo and the count
                // spinner.
                if (customComposite != null) SwtUtils.setSubtreeEnabled(customComposite, false);
                scanOptions.setScanMethod(ScanMethod.QUICK);
                // The 200 here matches the count promised in the option's description.
                scanOptions.setCount(200);
                getWizard().getContainer().updateButtons();
            });
        }

        fullScanItem = new ExportOptionButton(formatGroup, new ExportOption(
                "Full scan",
                AppRuntime.getDisplayName()
                        + " will scan all documents in the selected source.\nThis scan might take a while, but it will discover the complete schema."));
        fullScanItem.addSelectionConsumer((button) -> {
            if (customComposite != null) SwtUtils.setSubtreeEnabled(customComposite, false);
            scanOptions.setScanMethod(ScanMethod.FULL);
            getWizard().getContainer().updateButtons();
        });

        if (allowCustomScan) {

            this.customScanItem = new ExportOptionButton(formatGroup, new ExportOption(
                    "Custom",
                    AppRuntime.getDisplayName()
                            + " will scan documents in the source according to the option you selected.\nThis gives you finer control over which documents to scan."));


            // Three columns hold the order combo, the count spinner and the "documents" label, in
            // that order.
            customComposite = new Composite(formatGroup, SWT.NONE);
            customComposite.setLayout(GridLayoutBuilder.create()
                    .columns(3)
                    .makeColumnsEqual(false)
                    .spacing(0, 0)
                    .padding(14, 0, 0, 0)
                    .build());
            customComposite.setLayoutData(GridDataBuilder.create()
                    .build());

            // Only the three ordered methods are offered, each labelled by its enum constant name.
            orderCombo = new EnumComboBox<>(customComposite,
                    Arrays.asList(ScanMethod.FIRST, ScanMethod.LAST, ScanMethod.RANDOM),
                    Enum::name);


            // The combo is enabled only while Custom is selected, so this write happens only in
            // custom mode.
            orderCombo.onSelect((method) -> {
                scanOptions.setScanMethod((ScanMethod) method);
                getWizard().getContainer().updateButtons();

            });

            countSpinner = new Spinner(customComposite, SWT.BORDER);
            // The range 1 to 10000 keeps any count coming from the spinner above zero, which
            // satisfies the count rule in isPageComplete.
            countSpinner.setMinimum(1);
            countSpinner.setMaximum(10_000);
            countSpinner.setIncrement(1);
            countSpinner.setLayoutData(GridDataBuilder.create()
                    .hint(50, -1)
                    .build());

            // Each edit stores the count at once and re-checks the wizard buttons.
            countSpinner.addModifyListener((modifyEvent) -> {
                scanOptions.setCount(countSpinner.getSelection());
                getWizard().getContainer().updateButtons();
            });

            Label label = new Label(customComposite, 0);
            label.setText("documents");
            // Custom controls start disabled until Custom is chosen.
            SwtUtils.setSubtreeEnabled(customComposite, false);

            // Choosing Custom copies the current combo and spinner values into the options, so
            // earlier edits take effect immediately.
            customScanItem.addSelectionConsumer((button) -> {
                SwtUtils.setSubtreeEnabled(customComposite, true);
                scanOptions.setScanMethod((ScanMethod) orderCombo.getSelectedValue());
                scanOptions.setCount(countSpinner.getSelection());
                getWizard().getContainer().updateButtons();
            });
        }

        if (allowNoScan) {
            this.notScanItem = new ExportOptionButton(formatGroup, new ExportOption(
                    "Do not scan",
                    AppRuntime.getDisplayName()
                            + " will not scan any documents in the selected source.\nThis keeps the current schema untouched."));
            notScanItem.addSelectionConsumer((button) -> {
                if (customComposite != null) SwtUtils.setSubtreeEnabled(customComposite, false);
                scanOptions.setScanMethod(ScanMethod.DO_NOT_SCAN);
                getWizard().getContainer().updateButtons();
            });
        }
    }

    /**
     * Incomplete whenever this page is not showing or no method is set. FIRST, LAST and RANDOM
     * also need a count above zero. QUICK, FULL and DO_NOT_SCAN are always complete.
     */
    @Override
    public boolean isPageComplete() {
        // Because a page that is not current is never complete, canFinish in ScanWizard also needs
        // this page on screen.
        if (!this.isCurrentPage() || this.scanOptions.getScanMethod() == null) {
            return false;
        }

        if (this.scanOptions.getScanMethod().equals(ScanMethod.FIRST)
                || this.scanOptions.getScanMethod().equals(ScanMethod.RANDOM)
                || this.scanOptions.getScanMethod().equals(ScanMethod.LAST)) {
            return scanOptions.getCount() > 0;
        }

        return true;
    }

    @Override
    public void refresh() {
        super.refresh();

        IWizard wizard = this.getWizard();

        if (wizard instanceof QueryExportWizard) {
            QueryExportWizard queryWizard = (QueryExportWizard) wizard;
            this.quickScanItem.setEnabled(queryWizard.isLimited());
            this.quickScanItem.setVisible(queryWizard.isLimited());
            // Setting exclude removes a hidden item from GridLayout, so no empty gap is left; the
            // layout call below recomputes positions.
            this.quickScanItem.getGridData().exclude = !queryWizard.isLimited();
            this.customScanItem.setEnabled(queryWizard.isFiltered());
            this.customScanItem.setVisible(queryWizard.isFiltered());
            this.customScanItem.getGridData().exclude = !queryWizard.isFiltered();
            customComposite.setVisible(queryWizard.isFiltered());
            ((GridData) customComposite.getLayoutData()).exclude = !queryWizard.isFiltered();
            // A recursive layout is needed because exclude flags changed at more than one level.
            customComposite.getParent().layout(true, true);
        }

        // Restores the widgets from the stored options. Methods other than QUICK, FULL and
        // DO_NOT_SCAN are shown through Custom, with the order combo and count spinner refilled.
        if (wizard instanceof ScanWizard
                || wizard.getContainer().getCurrentPage() instanceof ScanPage) {


            ScanMethod method = scanOptions.getScanMethod();

            switch (method) {
                case QUICK:
                    this.quickScanItem.setSelected(true);
                    break;
                case FULL:
                    this.fullScanItem.setSelected(true);
                    fullScanItem.focus();
                    break;
                case DO_NOT_SCAN:
                    // Selected only when the option exists, that is, when allowNoScan was true.
                    if (this.notScanItem != null) this.notScanItem.setSelected(true);
                    break;
                // Covers FIRST, LAST and RANDOM; for example, LAST with count 50 selects Custom,
                // sets the combo to LAST, sets the spinner to 50 and enables both.
                default:
                    this.customScanItem.setSelected(true);
                    customScanItem.focus();
                    this.orderCombo.select(method);
                    this.countSpinner.setSelection(scanOptions.getCount());
                    SwtUtils.setSubtreeEnabled(customComposite, true);
                    break;
            }

        } else {
            // Outside ScanWizard the page picks a default and writes it back: quick with 200 when
            // it exists and is enabled, otherwise full.
            if (this.quickScanItem != null && this.quickScanItem.isEnabled()) {
                this.quickScanItem.setSelected(true);
                scanOptions.setScanMethod(ScanMethod.QUICK);
                scanOptions.setCount(200);
            } else {
                this.fullScanItem.setSelected(true);
                scanOptions.setScanMethod(ScanMethod.FULL);
            }
        }

    }
}
