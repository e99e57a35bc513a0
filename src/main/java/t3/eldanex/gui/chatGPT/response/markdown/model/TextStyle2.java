/*
 * The inline styles a TextSpan can carry; PLAIN needs no style range.
 */
package t3.eldanex.gui.chatGPT.response.markdown.model;

/** Inline styles of Markdown text. */
public enum TextStyle2 {
    PLAIN,
    BOLD,
    ITALIC,
    BOLD_ITALIC,
    INLINE_CODE
}
