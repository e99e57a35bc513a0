/*
 * Shows a header and a connection picker, and lets the user confirm one source connection or
 * database for a script. createDialogArea builds the header and the picker, giving the picker the
 * connection that matches initialConnection. Each change of selection in the picker runs
 * onSelectionChanged, which records the chosen source and turns the OK button on or off. JFace
 * builds the dialog area before the button bar, so createButtonsForButtonBar reads
 * selectedConnection to set OK's first state, and onSelectionChanged null-checks okButton. After
 * the dialog closes, callers read the choice with getSelectedConnection.
 */
package t3.eldanex.gui.connselect;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionPicker;
import app.utils.connman.Connection;
import t3.utils.export.sources.ConnectionSource;
import t3.utils.export.sources.ConnectionSourceFactory;
import t3.utils.export.sources.DatabaseConnectionSource;
import t3.utils.export.sources.OptionsPanelBase;
import t3.utils.export.source.ResultsPanel2;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.gui.dialogs.SizedTrayDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class ConnectionSelectionDialog extends SizedTrayDialog {

  CollectionPicker picker;
  ConnectionSource initialConnection;
  /**
   * Set from the last single-item selection in the picker; it stays null until such a selection is
   * made.
   */
  ConnectionSource selectedConnection;
  Button okButton;
  Button cancelButton;

  public ConnectionSelectionDialog(Shell parentShell, ConnectionSource initialConnection) {
    super(parentShell, "ConnTreeSelection_", true);
    this.initialConnection = initialConnection;
    setDialogSize(600, 516);
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true);
    cancelButton =
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    // OK starts disabled unless a selection was already recorded while the dialog area was being
    // built.
    if (null == selectedConnection) {
      okButton.setEnabled(false);
    }
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("IntelliShell Script");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    getShell().setLayout(GridLayoutBuilder.create().margins(0, 0).build());

    parent.setLayout(GridLayoutBuilder.create().margins(0, 0).build());

    // Sets the window title again on the dialog's shell.
    configureShell(parent.getShell());
    createHeader(parent, "Choose the source connection or database", "Select a connection or database that you would like the IntelliShell script to run on.");

    Composite area = new Composite(parent, SWT.NONE);
    area.setLayout(GridLayoutBuilder.create().padding(15, 15, 0, 6).spacing(-1, 15).build());
    area.setLayoutData(GridDataBuilder.createGrid().span(4, 4).grab(true, true).build());
    // Passed to the picker as null when no initial source was given.
    Connection connection = null;
    // The initial source's id is resolved to the application's Connection object, which the picker
    // takes instead of the source itself.
    if (null != initialConnection) {
      connection = AppWindow.getInstance().getMongoApp()
          .findConnection(initialConnection.getId(),false);
    }

    this.picker =
        new ContextItem(this, area, true, 16, this::onSelectionChanged, connection);
    this.picker.populate();

    return parent;
  }

  /**
   * OK is enabled only when exactly one item is selected and it converts to a
   * DatabaseConnectionSource or a ResultsPanel2. Any other single item is still stored in
   * selectedConnection but leaves OK disabled.
   */
  private void onSelectionChanged(IStructuredSelection selection) {
    if (selection.size() == 1) {
      OptionsPanelBase selConn = ConnectionSourceFactory.fromSelection(selection.iterator().next());
      this.selectedConnection = selConn;
      // Null while the dialog area is being built, because the button bar does not exist yet.
      if (null != okButton) {
        if (!(selConn instanceof DatabaseConnectionSource) &&
            !(selConn instanceof ResultsPanel2)) {
          okButton.setEnabled(false);
        } else {
          okButton.setEnabled(true);
        }
      }
    } else {
      if (null != okButton) {
        okButton.setEnabled(false);
      }
    }
  }

  /**
   * Builds a two-level header: an outer composite with bottom padding holds a wrapper with the
   * title label above the description label, each in its own font from FontSettings. The outer
   * composite is returned after a relayout.
   */
  protected Control createHeader(final Composite parent, String title, String description) {
    Composite titleArea = new Composite(parent, SWT.NONE);
    titleArea.setLayout(
        GridLayoutBuilder.create().columns(1).margins(0, 0).padding(0, 0, 0, 9).spacing(0, 0)
            .build());
    titleArea.setLayoutData(GridDataBuilder.createFill().span(4, 4).grab(true, false).build());
    Composite titleWrapper = new Composite(titleArea, SWT.NONE);
    titleWrapper.setLayout(
        GridLayoutBuilder.create().columns(1).padding(14, 14, 16, 15).spacing(0, 3).build());
    titleWrapper.setLayoutData(GridDataBuilder.createFill().span(4, 4).grab(true, false).build());

    final Label titleLabel = new Label(titleWrapper, SWT.LEFT);
    titleLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
    titleLabel.setText(title);
    titleLabel.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());

    final CLabel messageLabel = new CLabel(titleWrapper, SWT.NONE);
    messageLabel.setFont(
        FontSettings.getFont(FontKey.DIALOG_TITLE_DESCRIPTION_FONT, Display.getDefault()));
    messageLabel.setText(description);
    messageLabel.setLayoutData(GridDataBuilder.createFill().grab(true, false).build());

    SwtUtils.relayout(titleArea);
    return titleArea;
  }

  public ConnectionSource getSelectedConnection() {
    return selectedConnection;
  }
}
