/*
 * Panel with a collapsible section holding a read-only JSON editor and a Copy JSON button. Callers
 * push new content through setText, and the button copies whatever the editor holds at the moment
 * it is clicked.
 */
package app.searchindex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import app.utils.Clipboard2;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;

/** Shows the index definition as read-only JSON with a copy button. */
final class JsonViewPanel extends Composite {
  private final JsonTextEditor jsonText;

  JsonViewPanel(Composite parent) {
    super(parent, SWT.NONE);
    setLayout(GridLayoutBuilder.create().margins(0, 16, 16, 16).build());
    var indexSection = new CollapsibleSection(this, SectionKind.INDEX_JSON);
    indexSection.setLayoutData(GridDataBuilder.create().grab(true, true).build());
    jsonText = new JsonTextEditor(indexSection.getContent(), SWT.NONE, EditorLanguage.JAVA_JSON,
        1028);
    jsonText.setLayoutData(GridDataBuilder.create().grab(true, true).build());
    // Read-only, so the view only shows what setText provides.
    jsonText.setEditable(false);
    var copy = new Button(indexSection.getActions(), SWT.PUSH);
    copy.setText("Copy JSON");
    copy.addListener(SWT.Selection, event -> Clipboard2.copy(jsonText.getText()));
  }

  void setText(String value) {
    jsonText.setText(value);
  }
}
