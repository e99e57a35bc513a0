/*
 * Forwards a selection in the language combo as a change of the query through
 * QueryBuilderCallbacks.
 */
package app.utils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.mongodb.querybuilder.QueryBuilderCallbacks;

/**
 * The text search editor's language combo: a change alters the query.
 */
/* package */ class LanguageSelectionListener extends SelectionAdapter
{
	final TextSearchEditor editor;
	final QueryBuilderCallbacks callbacks;

	LanguageSelectionListener(TextSearchEditor editor, QueryBuilderCallbacks callbacks)
	{
		this.editor = editor;
		this.callbacks = callbacks;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Any selection event reports a change, even reselecting the same language.
		callbacks.notifyChanged();
	}
}
