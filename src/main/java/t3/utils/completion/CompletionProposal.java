package t3.utils.completion;

import org.eclipse.jface.viewers.StyledString;

/**
 * One completion proposal of the shell completer: the name and kind shown, the text inserted (the
 * name when empty), and two shifts: where the replaced text starts relative to the typed prefix
 * (zero or negative, to replace more of a dotted path) and where the caret ends relative to the end
 * of the inserted text (e.g. -1 to land between parentheses).
 */
public class CompletionProposal {

    private final String name;
    private final String type;
    private final String signature;
    private final String documentation;
    private final String insertText;
    private final StyledString label;
    private final String details;
    private final int replaceShift;
    private final int cursorShift;
    private boolean global;
    private String operatorInfo;

    public CompletionProposal(String name, String type, String signature, String documentation, String insertText,
                              StyledString label, int replaceShift, int cursorShift) {
        this.name = name;
        this.type = type;
        this.signature = signature;
        this.documentation = documentation;
        this.insertText = insertText;
        this.label = label;
        this.details = null;
        this.replaceShift = replaceShift;
        this.cursorShift = cursorShift;
    }

    /**
     * A proposal of the TypeScript service: details are the JSON of the signature and docs, the
     * label is the text shown.
     */
    public CompletionProposal(String name, String type, String insertText, String details, String label,
                              int replaceShift, int cursorShift) {
        this.name = name;
        this.type = type;
        this.signature = null;
        this.documentation = null;
        this.insertText = insertText;
        this.label = label == null ? null : new StyledString(label);
        this.details = details;
        this.replaceShift = replaceShift;
        this.cursorShift = cursorShift;
    }

    private CompletionProposal(CompletionProposal other, String operatorInfo) {
        this.name = other.name;
        this.type = other.type;
        this.signature = other.signature;
        this.documentation = other.documentation;
        this.insertText = other.insertText;
        this.label = other.label;
        this.details = other.details;
        this.replaceShift = other.replaceShift;
        this.cursorShift = other.cursorShift;
        this.global = other.global;
        this.operatorInfo = operatorInfo;
    }

    /** A copy carrying the operator's description. */
    public CompletionProposal withOperatorInfo(String info) {
        return new CompletionProposal(this, info);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSignature() {
        return signature;
    }

    public String getDocumentation() {
        return documentation;
    }

    /** The text to insert: the given text, or the name when none was given. */
    public String getInsertText() {
        return insertText == null || insertText.isEmpty() ? name : insertText;
    }

    public StyledString getLabel() {
        return label != null ? label : new StyledString(name);
    }

    public String getDetails() {
        return details;
    }

    public int getReplaceShift() {
        return replaceShift;
    }

    public int getCursorShift() {
        return cursorShift;
    }

    /** True for the global identifiers (db, print, ObjectId...). */
    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public String getOperatorInfo() {
        return operatorInfo;
    }

    /** The text shown in the proposal list, e.g. "find(filter)  function". */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder(getLabel().getString());
        if (signature != null && !signature.isBlank() && !sb.toString().endsWith(")")) {
            sb.append(signature.startsWith("(") ? signature : "(" + signature + ")");
        }
        if (type != null && !type.isEmpty()) {
            sb.append("  \u2013 ").append(type);
        }
        return sb.toString();
    }

    /** The extra information shown beside the list: documentation, operator info or details. */
    public String getAdditionalInfo() {
        if (documentation != null) {
            return documentation;
        }
        if (operatorInfo != null) {
            return operatorInfo;
        }
        return details;
    }

    @Override
    public String toString() {
        return name + " (" + type + ")";
    }
}
