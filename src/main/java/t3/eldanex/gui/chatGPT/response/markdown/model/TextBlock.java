/*
 * parse splits the text into lines and matches each against HEADING, then BULLET, and otherwise
 * treats it as plain. inline then strips the inline markup from the line and records a TextSpan
 * for each marked piece, at its offset in the resulting text. The result is a TextBlock of one
 * Paragraph per input line.
 */
package t3.eldanex.gui.chatGPT.response.markdown.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Markdown prose (no code blocks) as paragraphs of plain text with styled spans: headings (#, ##, ###), bullet
 * (- or *) and numbered list items, and inline **bold**, *italic*, ***bold italic*** and `code`.
 */
public final class TextBlock {
    /**
     * One to six hashes followed by white space; "#Title" without a space is plain text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    /**
     * Leading indentation is kept in group 1; -, * and + all count as bullet markers.
     */
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$");
    /**
     * At each position the alternatives are tried left to right, so *** is taken before ** and **
     * before *; the lookarounds keep underscores inside words such as snake_case from being read
     * as emphasis.
     */
    private static final Pattern INLINE = Pattern.compile("\\*\\*\\*(.+?)\\*\\*\\*|\\*\\*(.+?)\\*\\*|(?<!\\w)__(.+?)__(?!\\w)|`([^`]+)`|\\*([^*\\s][^*]*?)\\*|(?<!\\w)_([^_\\s][^_]*?)_(?!\\w)");

    private final List<Paragraph> paragraphs;

    public TextBlock(List<Paragraph> paragraphs) {
        this.paragraphs = List.copyOf(paragraphs);
    }

    public List<Paragraph> getParagraphs() {
        return paragraphs;
    }

    /** Parses Markdown prose line by line. */
    public static TextBlock parse(String markdown) {
        List<Paragraph> paragraphs = new ArrayList<>();
        // The \R pattern splits on any line break, and the -1 keeps trailing empty lines, so text
        // ending in a newline gives a final empty paragraph.
        for (String line : (markdown == null ? "" : markdown).split("\\R", -1)) {
            Matcher heading = HEADING.matcher(line);
            if (heading.matches()) {
                int level = heading.group(1).length();
                HeadingLevel headingLevel = level == 1 ? HeadingLevel.H1 : level == 2 ? HeadingLevel.H2 : HeadingLevel.H3;
                paragraphs.add(inline(heading.group(2), headingLevel, ""));
                continue;
            }
            Matcher bullet = BULLET.matcher(line);
            if (bullet.matches()) {
                // The marker is replaced by a bullet character after the original indentation.
                paragraphs.add(inline(bullet.group(2), null, bullet.group(1) + "\u2022 "));
                continue;
            }
            paragraphs.add(inline(line, null, ""));
        }
        return new TextBlock(paragraphs);
    }

    private static Paragraph inline(String source, HeadingLevel level, String prefix) {
        StringBuilder text = new StringBuilder(prefix);
        List<TextSpan> spans = new ArrayList<>();
        Matcher m = INLINE.matcher(source);
        int last = 0;
        while (m.find()) {
            text.append(source, last, m.start());
            TextStyle2 style;
            String content;
            if (m.group(1) != null) {
                style = TextStyle2.BOLD_ITALIC;
                content = m.group(1);
            } else if (m.group(2) != null || m.group(3) != null) {
                style = TextStyle2.BOLD;
                content = m.group(2) != null ? m.group(2) : m.group(3);
            } else if (m.group(4) != null) {
                style = TextStyle2.INLINE_CODE;
                content = m.group(4);
            } else {
                style = TextStyle2.ITALIC;
                content = m.group(5) != null ? m.group(5) : m.group(6);
            }
            // Span offsets count in the output text, prefix included: prefix "• " and source "a
            // **b** c" give "• a b c" with a bold span at 4 of length 1.
            spans.add(new TextSpan(text.length(), content.length(), style));
            text.append(content);
            last = m.end();
        }
        text.append(source.substring(last));
        // A heading without inline markup gets one plain span over all its text; a heading with
        // markup has only the spans of its marked parts.
        if (level != null && spans.isEmpty()) {
            spans.add(new TextSpan(0, text.length(), TextStyle2.PLAIN));
        }
        return new Paragraph(text.toString(), spans, level);
    }
}
