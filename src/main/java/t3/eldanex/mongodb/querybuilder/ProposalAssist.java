/*
 * Wraps a JFace ContentProposalAdapter on a combo, fed from a fixed list of names. release only
 * disables the adapter; it doesn't remove it.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.widgets.Combo;

/**
 * Offers the given names as proposals while the user types into a combo; the chosen proposal
 * replaces the combo text. {@link #release()} turns the proposals off again.
 */
class ProposalAssist {

    private final ContentProposalAdapter adapter;

    ProposalAssist(Combo combo, String[] proposals) {
        SimpleContentProposalProvider provider = new SimpleContentProposalProvider(
                proposals == null ? new String[0] : proposals);
        provider.setFiltering(true);
        // With no key stroke and no activation characters given, typing itself brings up the
        // filtered proposals after the 300 ms delay.
        adapter = new ContentProposalAdapter(combo, new ComboContentAdapter(), provider, null, null);
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        adapter.setAutoActivationDelay(300);
    }

    /**
     * Stops offering proposals.
     */
    void release() {
        adapter.setEnabled(false);
    }
}
