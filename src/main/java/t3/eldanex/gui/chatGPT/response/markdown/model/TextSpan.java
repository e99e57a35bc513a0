/*
 * Holds one styled run of a paragraph: a Range of start offset and length, plus an inline
 * TextStyle2 that may be null. hasStyle and isPlain let a converter skip runs that need no style
 * range.
 */
package t3.eldanex.gui.chatGPT.response.markdown.model;

/**
 * A styled run of a paragraph's text: its range within the paragraph and its inline style.
 */
public final class TextSpan {

    /** A range of characters: where it starts and how many it covers. */
    public record Range(int start, int length) {
        public int getStart() {
            return start;
        }

        public int getLength() {
            return length;
        }
    }

    private final Range range;
    private final TextStyle2 style;

    public TextSpan(int start, int length, TextStyle2 style) {
        // Start and length are stored as given; nothing here checks that they are non-negative or
        // fit the paragraph.
        this.range = new Range(start, length);
        this.style = style;
    }

    public Range getRange() {
        return range;
    }

    public TextStyle2 getStyle() {
        return style;
    }

    public boolean hasStyle() {
        return style != null;
    }

    /** A span without styling needs no style range. */
    public boolean isPlain() {
        return style == null || style == TextStyle2.PLAIN;
    }
}
