/*
 * Used by Paragraph, where a null level marks a line that is not a heading.
 */
package t3.eldanex.gui.chatGPT.response.markdown.model;

/** Heading levels shown with their own fonts (#, ## and ### in Markdown; deeper levels render as ###). */
public enum HeadingLevel {
    H1,
    H2,
    H3
}
