/*
 * Opens a JSON view of the selected result row. It takes the owner's selected document, logs a
 * telemetry event, converts the document to a BSON Document and shows it in a dialog over the
 * panel's shell.
 */
package t3.eldanex.gui.profiler;

import org.bson.Document;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.profiler.query.ResultFields;
import t3.utils.command.CommandBuilder;
import app.utils.document.DocumentField;
import t3.utils.swt.SwtUtils;
import t3.utils.telemetry.Telemetry;

class FullJsonListener extends SelectionAdapter {

  final QueryResultsPanel owner;

  FullJsonListener(QueryResultsPanel owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent selectionEvent) {
    DocumentField selectedDocument = owner.getSelectedDocument();
    if (null != selectedDocument) {
      Telemetry.INSTANCE.logQueryProfilerOpenViewFullJson();
      Document results = CommandBuilder.toDocument(selectedDocument);
      // The generated command field is removed so it doesn't appear in the view.
      results.remove(ResultFields.GENERATED_COMMAND.getFieldName());
      SwtUtils.showJson(owner.panel.getShell(), results);
    }
  }
}
