/*
 * Validates a typed conversation name and passes it to the rename handler, returning the outcome
 * and the title the combo should show afterwards.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.function.Consumer;

/**
 * Renames the current conversation from the text typed into the conversation combo; a blank name is refused.
 */
final class RenameService {

    /** The outcome of a rename and the title the conversation has afterwards. */
    record Result(CommitResult outcome, String title) {
    }

    private final Consumer<String> renameHandler;

    RenameService(Consumer<String> renameHandler) {
        this.renameHandler = renameHandler;
    }

    Result rename(String newText, RenameRequest request) {
        // Surrounding spaces are dropped, so "  Notes " is committed as Notes; null or blank text
        // is rejected, the old title is returned and the handler is never called.
        String title = newText == null ? "" : newText.strip();
        if (title.isEmpty()) {
            return new Result(CommitResult.REJECTED_EMPTY, request.oldTitle());
        }
        renameHandler.accept(title);
        return new Result(CommitResult.COMMITTED, title);
    }
}
