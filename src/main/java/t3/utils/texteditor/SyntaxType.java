package t3.utils.texteditor;

/**
 * The syntax a text editor highlights.
 */
public enum SyntaxType {
    /** JSON with the mongo shell's constructors (ObjectId(...), ISODate(...), ...). */
    JAVA_JSON
}
