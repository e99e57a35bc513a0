/*
 * Profiler panel for the shell, built on ProfilerPanelBase. createPanel lays out a left-aligned
 * grid composite that grabs horizontal space, fills it through addControls and sets the title. The
 * open actions each log a telemetry event before delegating to the base class.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.shell.ProfilerPanelBase;
import t3.eldanex.gui.shell.ShellProfilerOptions;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.telemetry.Telemetry;

public class MongoShellProfilerPanel extends ProfilerPanelBase {

  public MongoShellProfilerPanel(Composite parent, int style, ShellProfilerOptions options) {
    super(parent, style, options);
  }

  @Override
  public Composite createPanel(Composite parent) {
    Composite result = new Composite(parent, SWT.NONE);
    result.setLayout(GridLayoutBuilder.createBasic()
        .equalWidth(false)
        .margins(5, 0)
        .build());
    result.setLayoutData(GridDataBuilder.createFill()
        .align(SWT.LEFT, SWT.CENTER)
        .grab(true, false)
        .build());

    addControls(result);
    setTitle("MongoDB Shell");
    return result;
  }

  @Override
  public void openInCollectionTab() {
    Telemetry.INSTANCE.logQueryProfilerOpenInCollectionTab();
    super.openInCollectionTab();
  }

  @Override
  public void openInAggregationEditor() {
    Telemetry.INSTANCE.logQueryProfilerOpenInAggregationEditor();
    super.openInAggregationEditor();
  }

  @Override
  public void openInIntelliShell() {
    Telemetry.INSTANCE.logQueryProfilerOpenInIntelliShell();
    super.openInIntelliShell();
  }

  @Override
  public boolean canEnable(boolean starting) {
    // The result comes from canEnableFor with this panel's label and false, whatever value
    // starting has.
    return super.canEnableFor("MongoDB Shell", false);
  }

  @Override
  public boolean isShellAvailable() {
    // This panel reports a shell as available in every case.
    return true;
  }
}
