/*
 * Turns parsed markdown spans into SWT StyleRange objects. A builder supplies three heading fonts
 * and two optional inline-code colors, and these stay fixed once the mapper is built.
 * styleRangeFor handles ordinary spans and returns null for plain ones. headingSpanRange always
 * returns a range that carries the heading font and adds any span style on top. Both shift a
 * span's paragraph-relative start by a base offset the caller passes in, and both share applyStyle
 * to set a font style or the code colors.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

import t3.eldanex.gui.chatGPT.response.markdown.model.HeadingLevel;
import t3.eldanex.gui.chatGPT.response.markdown.model.TextSpan;
import t3.eldanex.gui.chatGPT.response.markdown.model.TextStyle2;

public final class StyleMapper {

	private final Font h1Font;
	private final Font h2Font;
	private final Font h3Font;

	private final Color inlineCodeForeground;
	private final Color inlineCodeBackground;

	/**
	 * Package-private, so instances come only through builder(). Each field is read once from the
	 * builder here, so reassigning a builder field afterwards does not reach this mapper.
	 */
	StyleMapper(StyleMapperBuilder builder) {
		this.h1Font = builder.h1Font;
		this.h2Font = builder.h2Font;
		this.h3Font = builder.h3Font;
		this.inlineCodeForeground = builder.inlineCodeForeground;
		this.inlineCodeBackground = builder.inlineCodeBackground;
	}

	public static StyleMapperBuilder builder() {
		return new StyleMapperBuilder();
	}

	/**
	 * The span start is relative to its paragraph, and adding baseOffset gives the document
	 * position. For example, start 3, length 5 and base 10 give a range at 13 with length 5.
	 * Callers must skip the null returned for plain spans.
	 */
	public StyleRange styleRangeFor(TextSpan span, int baseOffset) {
		if (span.isPlain()) {
			return null; // no style requested
		}
		return styledRange(span.getRange().getStart() + baseOffset, span.getRange().getLength(), span.getStyle());
	}

	public Font headingFont(HeadingLevel level) {
		// Exhaustive switch expression over the three levels; a null level throws
		// NullPointerException.
		return switch (level) {
			case H1 -> h1Font;
			case H2 -> h2Font;
			case H3 -> h3Font;
		};
	}

	public StyleRange headingRange(HeadingLevel level, int baseOffset, int length) {
		StyleRange range = new StyleRange();
		range.start = baseOffset;
		range.length = length;
		range.font = headingFont(level);
		return range;
	}

	public StyleRange headingSpanRange(TextSpan span, int baseOffset, HeadingLevel level) {
		int start = span.getRange().getStart() + baseOffset;
		int length = span.getRange().getLength();
		StyleRange range = new StyleRange();
		range.start = start;
		range.length = length;
		range.font = headingFont(level);
		// Unlike styleRangeFor, this returns a range even for a plain span, so the heading font
		// still covers that part of the heading.
		if (span.hasStyle() && span.getStyle() != null) {
			applyStyle(range, span.getStyle());
		}
		return range;
	}

	private StyleRange styledRange(int offset, int length, TextStyle2 style) {
		StyleRange range = new StyleRange();
		range.start = offset;
		range.length = length;
		if (style != null) {
			applyStyle(range, style);
		}
		return range;
	}

	private void applyStyle(StyleRange range, TextStyle2 style) {
		// Sets only fontStyle or colors and never font, so a heading font set earlier stays on the
		// range. A null code color leaves that attribute unset. Values not listed fall to the
		// empty default branch and leave the range untouched.
		switch (style) {
			case BOLD -> range.fontStyle = SWT.BOLD;
			case ITALIC -> range.fontStyle = SWT.ITALIC;
			case BOLD_ITALIC -> range.fontStyle = SWT.BOLD | SWT.ITALIC;
			case INLINE_CODE -> {
				if (inlineCodeForeground != null) {
					range.foreground = inlineCodeForeground;
				}
				if (inlineCodeBackground != null) {
					range.background = inlineCodeBackground;
				}
			}
			default -> {
			}
		}
	}
}
