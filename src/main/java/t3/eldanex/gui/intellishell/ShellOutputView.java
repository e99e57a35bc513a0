/*
 * Shows shell output in a read-only, monospaced source viewer. Text reaches the document through
 * appendRaw, either directly or via appendText (line separation and error marker) or appendResults
 * (line cutting, sections, blank lines between outputs). Every append then trims the document to
 * outputLimit lines and scrolls to the end. The section names and the result list are kept beside
 * the text for other code to read; clear() empties only the sections.
 */
package t3.eldanex.gui.intellishell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.AppRuntime;
import app.utils.Edition;
import t3.utils.prefs.OutputLimitSetter;
import t3.utils.prefs.shell.ShellSettings;
import t3.utils.shell.session.ShellResult;

/**
 * The raw shell output: a read-only text with everything the shell printed for the commands run,
 * in sections (welcome text, each command's output). It keeps at most {@link #outputLimit} lines,
 * dropping the oldest, and cuts lines longer than 64,000 characters.
 */
public class ShellOutputView extends Composite implements OutputLimitSetter {

    /** Lines longer than this are cut, since text widgets become unusable with them. */
    static final int MAX_LINE_LENGTH = 64_000;

    /**
     * Its document holds all shown text; getText and setText read and replace it directly.
     */
    private final SourceViewer viewer;
    private final Menu contextMenu;
    /**
     * Section names in the order they were begun; getSections returns this live list.
     */
    private final List<String> sections = new ArrayList<>();
    /**
     * Never null: setResults turns null into an empty list.
     */
    private List<?> results = Collections.emptyList();
    /** The number of lines kept. */
    int outputLimit;

    public ShellOutputView(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        // No vertical ruler is given; the READ_ONLY style and setEditable(false) both keep typing
        // out of the output.
        viewer = new SourceViewer(this, null, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        viewer.setDocument(new Document(""));
        viewer.setEditable(false);
        StyledText text = viewer.getTextWidget();
        text.setFont(JFaceResources.getTextFont());
        // Read once here; later changes arrive through setLimit.
        outputLimit = ShellSettings.getInstance().getOutputLimit();

        // The entries act on the text widget itself, so Copy copies the current selection, not the
        // whole output.
        contextMenu = new Menu(text);
        MenuItem copy = new MenuItem(contextMenu, SWT.PUSH);
        copy.setText("Copy");
        copy.addListener(SWT.Selection, e -> text.copy());
        MenuItem selectAll = new MenuItem(contextMenu, SWT.PUSH);
        selectAll.setText("Select all");
        selectAll.addListener(SWT.Selection, e -> text.selectAll());
        text.setMenu(contextMenu);
    }

    public SourceViewer getSourceViewer() {
        return viewer;
    }

    /** The text's pop-up menu; owners add their entries when it opens. */
    public Menu getContextMenu() {
        return contextMenu;
    }

    public void setWordWrap(boolean wrap) {
        viewer.getTextWidget().setWordWrap(wrap);
    }

    public boolean isWordWrap() {
        return viewer.getTextWidget().getWordWrap();
    }

    public void setShowLineNumbers(boolean show) {
        viewer.getTextWidget().setLeftMargin(show ? 6 : 2);
    }

    /** Starts a new section of the output, e.g. "welcome" or "output". */
    public void beginSection(String name) {
        sections.add(name);
    }

    public List<String> getSections() {
        return sections;
    }

    /**
     * Appends text (a new line is put before it unless the output is empty or ends with one);
     * error output is set apart by the marker it carries.
     */
    public void appendText(String text, boolean error) {
        // Returning here means nothing is added, not even a separating line.
        if (text == null || text.isEmpty()) {
            return;
        }
        String current = getText();
        // For example, output "a" plus error text "b" appends "\n// error:\nb\n". The result
        // always ends with a newline, so the next call adds no prefix.
        String prefix = current.isEmpty() || current.endsWith("\n") ? "" : "\n";
        appendRaw(prefix + (error ? "// error:\n" : "") + text + "\n");
    }

    /** Appends the text as it is and scrolls to it. */
    public void appendRaw(String text) {
        IDocument doc = viewer.getDocument();
        try {
            // Inserting zero characters at the document's length appends. The fallback rebuilds
            // the whole text instead.
            doc.replace(doc.getLength(), 0, text);
        } catch (BadLocationException e) {
            doc.set(doc.get() + text);
        }
        // Trimming after every append keeps the document at the limit.
        applyLimit();
        StyledText widget = viewer.getTextWidget();
        // Puts the last line at the top, so new output is always in view.
        widget.setTopIndex(Math.max(0, widget.getLineCount() - 1));
    }

    /**
     * Appends the output of commands (ShellResult items or text); each gets an "output" section.
     * The first batch after a reset starts without a separating line.
     *
     * @return true when a line was cut for being too long
     */
    public boolean appendResults(List<?> results, boolean firstBatch) {
        boolean truncated = false;
        boolean first = firstBatch;
        for (Object item : results) {
            // Items that are not ShellResult are shown as String.valueOf, so a null item prints
            // "null".
            String text = item instanceof ShellResult r ? r.getText() : String.valueOf(item);
            StringBuilder kept = new StringBuilder();
            // The -1 limit keeps trailing empty strings, so empty lines survive. A
            // 70,000-character line becomes its first 64,000 characters plus " ...".
            for (String line : text.split("\n", -1)) {
                if (line.length() > MAX_LINE_LENGTH) {
                    line = line.substring(0, MAX_LINE_LENGTH) + " ...";
                    truncated = true;
                }
                kept.append(line).append('\n');
            }
            beginSection("output");
            // Only a ShellResult whose status is present and not successful gets the error marker.
            boolean failed = item instanceof ShellResult r && r.getStatus() != null && !r.getStatus().isSuccess();
            if (!first) {
                // The previous output already ends with a newline, so this adds a blank line
                // between outputs.
                appendRaw("\n");
            }
            // Stripping trailing newlines leaves appendText to add exactly one. Output that is
            // empty after this adds no text, but its section and separator are still added.
            appendText(kept.toString().replaceAll("\n+$", ""), failed);
            first = false;
        }
        return truncated;
    }

    /** Drops the oldest lines beyond the limit. */
    private void applyLimit() {
        IDocument doc = viewer.getDocument();
        int lines = doc.getNumberOfLines();
        if (outputLimit > 0 && lines > outputLimit) {
            try {
                int cut = doc.getLineOffset(lines - outputLimit);
                doc.replace(0, cut, "");
            } catch (BadLocationException e) {
                // the document changed meanwhile; the next append trims it
            }
        }
    }

    /** Takes a new line limit and trims the output to it. */
    @Override
    public void setLimit(int limit) {
        outputLimit = limit;
        applyLimit();
    }

    /**
     * More than 10,000 lines are kept only for licensed editions above the free one.
     */
    public boolean allowsUnlimited() {
        // Any runtime failure while reading the license counts as not allowed.
        try {
            return AppRuntime.getLicenseInfo().getStatus().isValid()
                    && AppRuntime.getLicenseInfo().getEdition() != Edition.FREE;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Forgets the sections. */
    public void clear() {
        sections.clear();
    }

    public void setText(String text) {
        // Null becomes empty text. This path skips trimming and scrolling.
        viewer.getDocument().set(text == null ? "" : text);
    }

    public String getText() {
        return viewer.getDocument().get();
    }

    /** The results shown, e.g. for a copy of all output. */
    public void setResults(List<?> results) {
        this.results = results == null ? Collections.emptyList() : results;
    }

    public List<?> getResults() {
        return results;
    }

    @Override
    public void redraw() {
        // Repaints the text widget as well as the composite.
        super.redraw();
        viewer.getTextWidget().redraw();
    }
}
