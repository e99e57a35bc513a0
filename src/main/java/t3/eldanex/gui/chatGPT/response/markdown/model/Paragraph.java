/*
 * Immutable line produced by TextBlock.parse, holding the final text, the span list and an
 * optional heading level.
 */
package t3.eldanex.gui.chatGPT.response.markdown.model;

import java.util.List;

/**
 * One line of rendered Markdown: its text (markup removed), the styled spans in it, and its heading level when it
 * is a heading.
 */
public final class Paragraph {
    private final String text;
    private final List<TextSpan> spans;
    private final HeadingLevel headingLevel;

    public Paragraph(String text, List<TextSpan> spans, HeadingLevel headingLevel) {
        this.text = text;
        // List.copyOf makes the spans unmodifiable and throws on a null list or a null span.
        this.spans = List.copyOf(spans);
        this.headingLevel = headingLevel;
    }

    public String getText() {
        return text;
    }

    public List<TextSpan> getSpans() {
        return spans;
    }

    public boolean isHeading() {
        // A null level is what marks a normal line.
        return headingLevel != null;
    }

    public HeadingLevel getHeadingLevel() {
        return headingLevel;
    }
}
