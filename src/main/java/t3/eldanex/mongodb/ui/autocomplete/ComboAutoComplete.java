/*
 * Attaches a JFace content proposal popup to a combo. The popup is filtered by the typed text, and
 * the accepted word replaces the combo's whole text.
 */
package t3.eldanex.mongodb.ui.autocomplete;

import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.widgets.Combo;

/**
 * Completes what is typed into a combo from a list of words (e.g. field names): matching words pop up while
 * typing and the chosen one replaces the text.
 */
public class ComboAutoComplete {

    public ComboAutoComplete(Combo combo, String[] words) {
        SimpleContentProposalProvider provider = new SimpleContentProposalProvider(words);
        provider.setFiltering(true);
        // With no key stroke and no activation characters given, typing any letter or digit opens
        // the popup.
        ContentProposalAdapter adapter = new ContentProposalAdapter(combo, new ComboContentAdapter(), provider, null, null);
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
    }
}
