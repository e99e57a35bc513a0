/*
 * Converts one completion session's list into JFace CompletionProposal objects placed in editor
 * coordinates. Proposals whose name doesn't start with the typed prefix are dropped. Subclasses
 * also get a comparator that sorts by display string, ignoring case. The caller passes the query's
 * editor offset and the length of the text it put before the query, so offsets computed on the
 * completed text can be shifted back.
 */
package t3.eldanex.mongodb.contentassist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import t3.utils.completion.CompletionList;

/**
 * Base of the completion processors that work on one completion session: turns the session's
 * proposals into editor proposals that replace the typed name, and orders them.
 */
public abstract class ContextItem {

    /**
     * Editor proposals for the list: only those whose name starts with the typed prefix (case is
     * ignored), each replacing the typed prefix (and the rest of the name after the caret).
     *
     * @param list the session's proposals, with offsets in the completed text
     * @param offset the offset of the query text within the editor text
     * @param prefixLength the length of the text put before the query text for completion
     * @param corruptedInput true when the text may be incomplete, so the name is replaced only up to
     *          the caret
     */
    protected List<ICompletionProposal> createProposals(CompletionList list, int offset, int prefixLength,
                                                        boolean corruptedInput) {
        List<ICompletionProposal> result = new ArrayList<>();
        String typed = list.getPrefix();
        // Maps the list offset, which counts the prefixLength characters put before the query,
        // back into the editor. For example, list offset 10, prefixLength 4 and offset 0 give
        // caret 6.
        int caret = list.getOffset() - prefixLength + offset;
        // rest is the part of the name after the caret, which is replaced as well unless the name
        // ends at the caret or the input may be corrupted. For example, typed "na" in the name
        // "name" gives rest 2; max keeps it from going negative.
        int rest = corruptedInput || list.isEndsAtCursor() ? 0
                : Math.max(0, list.getName().length() - typed.length());
        String lowerTyped = typed.toLowerCase(Locale.ROOT);
        for (t3.utils.completion.CompletionProposal p : list.getProposals()) {
            String name = p.getName() == null ? "" : p.getName();
            // An empty prefix keeps every proposal. A null name counts as "", so it passes only
            // when the prefix is empty.
            if (!typed.isEmpty() && !name.toLowerCase(Locale.ROOT).startsWith(lowerTyped)) {
                continue;
            }
            String insert = p.getInsertText();
            // Continuing the example: caret 6, prefix length 2 and replace shift 0 give start 4.
            // The length is then 6 - 4 + 2 = 4, which covers all of "name". start never drops
            // below 0.
            int start = Math.max(0, caret - typed.length() + p.getReplaceShift());
            int length = caret - start + rest;
            // The cursor position inside the inserted text, clamped to 0..insert length. For
            // example, insert "name()" with cursor shift -1 puts the cursor at 5, between the
            // parentheses.
            int cursor = Math.max(0, Math.min(insert.length(), insert.length() + p.getCursorShift()));
            result.add(new CompletionProposal(insert, start, length, cursor, null, p.getDisplayString(), null,
                    p.getAdditionalInfo()));
        }
        return result;
    }

    /** Orders proposals by their shown text, ignoring case. */
    protected Comparator<ICompletionProposal> getProposalComparator() {
        return Comparator.comparing(ICompletionProposal::getDisplayString, String.CASE_INSENSITIVE_ORDER);
    }
}
