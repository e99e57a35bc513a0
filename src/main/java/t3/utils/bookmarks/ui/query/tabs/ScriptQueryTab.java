/*
 * Provides the script page: the editor starts with the script's text in JAVA_JSON, the target kind
 * is SCRIPT, and createResource builds a new ScriptType from the edited text, stamped with the
 * current time.
 */
package t3.utils.bookmarks.ui.query.tabs;

import java.time.Instant;

import org.eclipse.swt.widgets.Composite;

import sharing.QueryKind;
import t3.eldanex.gui.intellishell.ScriptType;
import t3.eldanex.gui.queries.QueryNode;
import t3.utils.editor.EditorLanguage;

/**
 * The "IntelliShell script" page of the new-query dialog: a mongo shell script.
 */
public class ScriptQueryTab extends QueryTab {

    public ScriptQueryTab(Composite parent, ScriptType query) {
        super(parent, EditorLanguage.JAVA_JSON, query.getQueryText());
    }

    @Override
    public QueryKind getTargetType() {
        return QueryKind.SCRIPT;
    }

    @Override
    public QueryNode createResource() {
        return new ScriptType(editor.getText(), Instant.now());
    }
}
