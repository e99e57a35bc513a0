/*
 * Flattens a markdown TextBlock into one string plus style ranges. Paragraphs are joined with
 * newlines while a running offset records where each one begins. Each paragraph's spans go through
 * StyleMapper with that offset, using heading ranges for heading paragraphs.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyleRange;

import t3.eldanex.gui.chatGPT.response.markdown.model.Paragraph;
import t3.eldanex.gui.chatGPT.response.markdown.model.TextBlock;
import t3.eldanex.gui.chatGPT.response.markdown.model.TextSpan;

public final class TextBlockConverter {

	private final StyleMapper styleMapper;

	public TextBlockConverter(StyleMapper styleMapper) {
		if (styleMapper == null) {
			throw new IllegalArgumentException("StyleMapper cannot be null");
		}
		this.styleMapper = styleMapper;
	}

	public StyledText2 convert(TextBlock textBlock) {
		if (textBlock == null) {
			throw new IllegalArgumentException("TextBlock cannot be null");
		}
		StringBuilder sb = new StringBuilder();
		List<StyleRange> ranges = new ArrayList<>();
		int offset = 0;
		List<Paragraph> paragraphs = textBlock.getParagraphs();
		for (int i = 0; i < paragraphs.size(); i++) {
			// The separator goes before every paragraph except the first. For "Title" then "Body",
			// the second paragraph starts at offset 6 and the text has no trailing newline.
			if (i > 0) {
				sb.append('\n');
				offset++;
			}
			Paragraph p = paragraphs.get(i);
			int pOffset = offset;
			sb.append(p.getText());
			addParagraphRanges(p, pOffset, ranges);
			offset += p.getText().length();
		}
		// The ranges are returned as an unmodifiable copy, so later changes to the local list
		// cannot reach the result.
		return new StyledText2(sb.toString(), List.copyOf(ranges));
	}

	private void addParagraphRanges(Paragraph paragraph, int offset, List<StyleRange> ranges) {
		// A paragraph flagged as a heading but with no level is styled like a normal paragraph.
		// Heading spans always yield a range; other spans yield one only when they are styled.
		boolean isHeading = paragraph.isHeading() && paragraph.getHeadingLevel() != null;
		for (TextSpan span : paragraph.getSpans()) {
			StyleRange range;
			if (isHeading) {
				range = styleMapper.headingSpanRange(span, offset, paragraph.getHeadingLevel());
			} else {
				range = styleMapper.styleRangeFor(span, offset);
			}

			if (range != null) {
				ranges.add(range);
			}
		}
	}
}
