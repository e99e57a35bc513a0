/*
 * Attaches JFace field assist to an SWT Text. A ContentProposalAdapter opens on Ctrl/Cmd+Space or
 * after a trigger character and asks ProposalSource, which runs a MongoCompletionProcessor for
 * whatever namespace is current at that moment. The adapter ignores accepted proposals; instead
 * the listener passes the chosen EditorProposal to applyTo, which applies the editor proposal to a
 * Document copy of the text and writes the text and selection back. One processor is kept per
 * field, rebuilt whenever the connection id, database or collection changes, and disposed together
 * with the Text widget.
 */
package t3.eldanex.mongodb.contentassist;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.completion.MongoCompletionProvider;
import t3.utils.completion.QueryClauseType;

/**
 * Code completion for a query bar field (filter, projection or sort) of a collection tab: field
 * names sampled from the collection and query operators, offered on Ctrl+Space and after '.', '$'
 * or a quote.
 */
public final class QueryFieldAssist {

    private QueryFieldAssist() {
    }

    /** The collection a field completes for. */
    public interface Namespace {
        Connection getConnection();

        String getDatabaseName();

        String getCollectionName();
    }

    /**
     * Turns completion on for the field; the namespace is read at each request, so it follows the
     * tab's current collection.
     */
    public static void install(Text text, Supplier<Namespace> namespace, QueryClauseType clause) {
        ProposalSource source = new ProposalSource(namespace, clause);
        // SWT.MOD1 is Ctrl on most platforms and Command on macOS.
        KeyStroke trigger = KeyStroke.getInstance(SWT.MOD1, ' ');
        ContentProposalAdapter adapter = new ContentProposalAdapter(text, new TextContentAdapter(), source, trigger,
                new char[]{'.', '$', '"', '\''});
        // PROPOSAL_IGNORE leaves the text untouched on acceptance, so the listener below is the
        // only place that edits it.
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
        // After a trigger character the popup opens with a 300 ms delay.
        adapter.setAutoActivationDelay(300);
        adapter.addContentProposalListener(proposal -> {
            // getProposals only ever returns EditorProposal instances, so this check just narrows
            // the type for the call.
            if (proposal instanceof EditorProposal p) {
                p.applyTo(text);
            }
        });
        // Disposing the field releases the cached processor.
        text.addDisposeListener(e -> source.dispose());
    }

    /** Computes the proposals with a completion processor for the current namespace. */
    private static final class ProposalSource implements IContentProposalProvider {

        private final Supplier<Namespace> namespace;
        private final QueryClauseType clause;
        /**
         * The processor for the namespace held in key; null before the first request and after
         * dispose.
         */
        private MongoCompletionProcessor processor;
        /**
         * The list of connection id, database name and collection name that the processor was
         * built for.
         */
        private Object key;

        ProposalSource(Supplier<Namespace> namespace, QueryClauseType clause) {
            this.namespace = namespace;
            this.clause = clause;
        }

        @Override
        public IContentProposal[] getProposals(String contents, int position) {
            Namespace ns = namespace.get();
            // Without a connection or a collection there is nothing to complete, so an empty array
            // is returned. A null database is still allowed.
            if (ns == null || ns.getConnection() == null || ns.getCollectionName() == null) {
                return new IContentProposal[0];
            }
            // List.of rejects null elements, so the database name goes through String.valueOf,
            // which turns null into "null". The collection name was checked above.
            List<Object> current = List.of(ns.getConnection().getId(), String.valueOf(ns.getDatabaseName()),
                    ns.getCollectionName());
            // A changed connection, database or collection disposes the old processor and builds a
            // new one. An equal list reuses the processor across keystrokes.
            if (processor == null || !Objects.equals(key, current)) {
                dispose();
                processor = MongoCompletionProcessor.create(
                        new MongoCompletionProvider(ns.getConnection(), ns.getDatabaseName(), ns.getCollectionName()), clause);
                key = current;
            }
            List<IContentProposal> result = new ArrayList<>();
            try {
                // The field holds only the query, so its offset within the text is 0 and position
                // is the caret.
                for (ICompletionProposal p : processor.computeProposals(contents, 0, position)) {
                    result.add(new EditorProposal(p, contents));
                }
            } catch (RuntimeException e) {
                Logger.error(e, "Could not compute query completions");
            }
            return result.toArray(new IContentProposal[0]);
        }

        /**
         * Can be called more than once; later calls find processor null and do nothing.
         */
        void dispose() {
            if (processor != null) {
                processor.dispose();
                processor = null;
            }
        }
    }

    /** A completion proposal applied to the field's text like in an editor. */
    private static final class EditorProposal implements IContentProposal {

        private final ICompletionProposal proposal;
        /**
         * The field text the proposal was computed against. getContent and getCursorPosition work
         * on this snapshot, not on the live text.
         */
        private final String contents;

        EditorProposal(ICompletionProposal proposal, String contents) {
            this.proposal = proposal;
            this.contents = contents;
        }

        void applyTo(Text text) {
            // Works on the field's live text rather than the contents snapshot.
            Document document = new Document(text.getText());
            proposal.apply(document);
            Point selection = proposal.getSelection(document);
            text.setText(document.get());
            if (selection != null) {
                // x is the caret offset and y the selection length, so the end of the selection is
                // x + y.
                text.setSelection(selection.x, selection.x + selection.y);
            }
        }

        @Override
        public String getContent() {
            // Builds the whole field text as it would read after applying the proposal. Because
            // acceptance is ignored, the adapter does not write this into the field.
            Document document = new Document(contents);
            proposal.apply(document);
            return document.get();
        }

        @Override
        public int getCursorPosition() {
            Point selection = proposal.getSelection(new Document(contents));
            // A null selection maps to cursor position 0.
            return selection == null ? 0 : selection.x;
        }

        @Override
        public String getLabel() {
            return proposal.getDisplayString();
        }

        @Override
        public String getDescription() {
            return proposal.getAdditionalProposalInfo();
        }
    }
}
