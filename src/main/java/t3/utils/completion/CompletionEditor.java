package t3.utils.completion;

/**
 * Rewrites how a proposal is inserted, e.g. quoting a field name or prefixing its parent path.
 * Returns null to keep the insertion as it is.
 */
@FunctionalInterface
public interface CompletionEditor {

    CompletionEdit process(String name, String type, String signature, String completionText, int offset, int length);

    /**
     * This edit followed by the other one, which gets the text and shifts this one produced.
     */
    default CompletionEditor andThen(CompletionEditor next) {
        return (name, type, signature, completionText, offset, length) -> {
            CompletionEdit first = process(name, type, signature, completionText, offset, length);
            if (first == null) {
                first = new CompletionEdit(completionText, offset, length);
            }
            CompletionEdit second = next.process(name, type, signature, first.getText(), first.getOffset(), first.getLength());
            return second != null ? second : first;
        };
    }
}
