/*
 * Turns a Markdown answer into SWT widgets. split cuts the answer into ordered prose and
 * fenced-code segments with one regular expression. render then makes a read-only styled text for
 * each prose segment and a bordered box for each code segment. The prose is parsed by TextBlock,
 * mapped through StyleMapper and TextBlockConverter, and applied to the widget. The class is
 * static only, and RenderedResponse and ResponseRenderer reuse its pieces.
 */
package t3.eldanex.gui.chatGPT.response.rendering;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.Clipboard2;
import app.utils.gui.ColorUtils;
import t3.eldanex.gui.chatGPT.ChatColors;
import t3.eldanex.gui.chatGPT.response.markdown.model.TextBlock;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Renders AI answers written in Markdown: prose as styled text (headings, lists, bold, italic, inline code) and
 * fenced code blocks as boxes in a fixed-width font with a Copy button.
 */
public final class RendererFactory {
    /**
     * Group 1 is the language word right after the opening backticks (letters, digits, underscore,
     * plus or minus), and the rest of that line is skipped. Group 2 is the code, matched lazily up
     * to the first newline followed by closing backticks, or to the end of the input; DOTALL lets
     * it span lines. For example, "```java x\nint a;\n```" gives language "java" and code "int
     * a;". A fence with no line break after it is not matched and stays prose.
     */
    private static final Pattern FENCE = Pattern.compile("```([\\w+-]*)[^\\n]*\\n(.*?)(?:\\n```|\\z)", Pattern.DOTALL);

    /** A piece of an answer: prose, or a code block with its language. */
    public record Segment(boolean code, String language, String text) {
    }

    private RendererFactory() {
    }

    /** Splits an answer into prose and fenced code blocks, in order; an unclosed fence runs to the end. */
    public static List<Segment> split(String markdown) {
        List<Segment> segments = new ArrayList<>();
        String text = markdown == null ? "" : markdown;
        Matcher m = FENCE.matcher(text);
        // last marks where the previous fence ended, so the text between fences becomes prose. For
        // example, "Hi\n```\nx\n```\nBye" yields prose "Hi", code "x" with an empty language, and
        // prose "Bye".
        int last = 0;
        while (m.find()) {
            addProse(segments, text.substring(last, m.start()));
            segments.add(new Segment(true, m.group(1), m.group(2)));
            last = m.end();
        }
        addProse(segments, text.substring(last));
        return segments;
    }

    private static void addProse(List<Segment> segments, String prose) {
        // Prose is stripped, and whitespace-only prose is dropped, so blank lines around a fence
        // make no empty widgets.
        String trimmed = prose.strip();
        if (!trimmed.isEmpty()) {
            segments.add(new Segment(false, null, trimmed));
        }
    }

    /** Renders the whole answer into the container. */
    public static void renderDefault(Composite container, String content) {
        render(container, content, null);
    }

    /**
     * The shared core of renderDefault and ResponseRenderer.render; onDiagram may be null. A
     * diagram block is still drawn as code, and its text is then also handed on.
     */
    static void render(Composite container, String content, Consumer<String> onDiagram) {
        for (Segment segment : split(content)) {
            if (!segment.code()) {
                renderProse(container, segment.text());
                continue;
            }
            renderCode(container, segment.text());
            // The language is compared in lower case, so a fence labelled MERMAID counts as well.
            String lang = segment.language() == null ? "" : segment.language().toLowerCase();
            if (onDiagram != null && (lang.equals("mermaid") || lang.equals("graph") || lang.equals("dot"))) {
                onDiagram.accept(segment.text());
            }
        }
    }

    /** Prose as a read-only styled text. */
    public static StyledText renderProse(Composite container, String markdown) {
        StyledText text = new StyledText(container, SWT.READ_ONLY | SWT.WRAP);
        text.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).grab(true, false).build());
        text.setBackground(container.getBackground());
        text.setCaret(null);
        applyMarkdown(text, markdown);
        return text;
    }

    /** Shows the Markdown prose in the widget with its styles; the heading fonts live as long as the widget. */
    public static void applyMarkdown(StyledText text, String markdown) {
        // Heading sizes are derived from the widget's current font. With a 10-point base, h1 is
        // 15, h2 is 13 and h3 is 11 points after rounding, all bold.
        FontData base = text.getFont().getFontData()[0];
        Font h1 = new Font(text.getDisplay(), base.getName(), Math.round(base.getHeight() * 1.5f), SWT.BOLD);
        Font h2 = new Font(text.getDisplay(), base.getName(), Math.round(base.getHeight() * 1.3f), SWT.BOLD);
        Font h3 = new Font(text.getDisplay(), base.getName(), Math.round(base.getHeight() * 1.1f), SWT.BOLD);
        // The three fonts are created on every call and freed only when the widget is disposed.
        // Calling this again on the same widget therefore keeps the earlier fonts until then.
        text.addDisposeListener(e -> {
            h1.dispose();
            h2.dispose();
            h3.dispose();
        });
        StyleMapper mapper = StyleMapper.builder().h1Font(h1).h2Font(h2).h3Font(h3)
                .inlineCodeForeground(ChatColors.CODE_TEXT).inlineCodeBackground(ChatColors.BUBBLE_BACKGROUND).build();
        // TextBlock parses the prose, and the converter turns it into text plus style ranges.
        // applyTo then replaces the widget's whole text.
        new TextBlockConverter(mapper).convert(TextBlock.parse(markdown)).applyTo(text);
    }

    /** A code block: fixed-width text in a box with a Copy button. */
    public static StyledText renderCode(Composite container, String code) {
        // The box has two columns: the code text, which takes the spare width, and a flat toolbar
        // at the end holding the Copy button.
        Composite box = new Composite(container, SWT.BORDER);
        box.setLayout(GridLayoutBuilder.create().columns(2).margins(4, 4).build());
        box.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).grab(true, false).build());
        box.setBackground(ChatColors.BUBBLE_BACKGROUND);
        StyledText text = new StyledText(box, SWT.READ_ONLY | SWT.WRAP);
        // JFace's text font gives the code its fixed-width look.
        text.setFont(JFaceResources.getTextFont());
        text.setText(code);
        text.setBackground(ChatColors.BUBBLE_BACKGROUND);
        text.setForeground(ChatColors.CODE_TEXT);
        text.setCaret(null);
        GridData data = GridDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).grab(true, false).build();
        text.setLayoutData(data);
        ToolBar bar = new ToolBar(box, SWT.FLAT);
        bar.setBackground(ColorUtils.rgb(ChatColors.BUBBLE_BACKGROUND.getRed(), ChatColors.BUBBLE_BACKGROUND.getGreen(),
                ChatColors.BUBBLE_BACKGROUND.getBlue()));
        bar.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.BEGINNING).build());
        ToolItem copy = new ToolItem(bar, SWT.PUSH);
        copy.setImage(IconRegistry.get(IconKey.Copy));
        copy.setToolTipText("Copy snippet");
        // The copy uses the code string passed in here, not the widget's current text.
        copy.addListener(SWT.Selection, e -> Clipboard2.copyText(code));
        return text;
    }
}
