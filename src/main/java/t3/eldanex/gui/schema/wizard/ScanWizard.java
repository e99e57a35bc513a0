/*
 * Single-page wizard that hosts ScanPage and hands it a fresh PageOptions holding the caller's
 * scan method and count. Because of this copy, the caller's object is unchanged, and the result is
 * read through getScanOptions. Finishing is allowed only while the scan page is showing and
 * complete.
 */
package t3.eldanex.gui.schema.wizard;

import t3.eldanex.gui.schema.PageOptions;
import t3.utils.gui.wizard.WizardPageBase;

public class ScanWizard extends WizardPageBase {
    private final PageOptions scanOptions;
    private final String title;
    private final boolean allowNoScan;
    private final boolean allowQuickScan;
    private final boolean allowCustomScan;
    private ScanPage scanPage;

    public ScanWizard(String title, boolean allowNoScan, boolean allowQuickScan, boolean allowCustomScan, PageOptions scanOptions) {
        this.title = title;
        this.allowNoScan = allowNoScan;
        this.allowQuickScan = allowQuickScan;
        this.allowCustomScan = allowCustomScan;
        // Work on a copy of the given options
        PageOptions opt = new PageOptions();
        opt.setScanMethod(scanOptions.getScanMethod());
        opt.setCount(scanOptions.getCount());
        this.scanOptions = opt;
    }

    @Override
    public void addPages() {
        // The page receives the copy and the allow flags, which decide which options it creates.
        this.scanPage = new ScanPage(this.scanOptions, this.allowNoScan, this.allowQuickScan, this.allowCustomScan);
        this.addWizardPage(this.scanPage);
    }

    @Override
    public boolean canFinish() {
        // Both checks are needed: the page must be on screen and report a complete choice.
        return this.scanPage.equals(this.getContainer().getCurrentPage()) && this.scanPage.isPageComplete();
    }

    /**
     * Returns the copy that ScanPage edited, not the object passed to the constructor.
     */
    public PageOptions getScanOptions() {
        return this.scanOptions;
    }

    @Override
    public String getWindowTitle() {
        return this.title;
    }
}
