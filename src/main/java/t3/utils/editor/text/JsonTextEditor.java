/*
 * Wraps a JFace SourceViewer in a composite with a FillLayout. The constructor reads the option
 * bits, configures colouring through the inner Configuration and hooks the widget's modify and
 * paint events. Each change recomputes dirty against originalText and reruns validate, and each
 * paint draws separator lines at documentStarts. setText and loadText swap in a new Document and
 * reapply the id underlines, while replaceText edits the widget in place. Dirty changes go only to
 * listeners added with addEditorListener, and the context menu is refilled every time it opens.
 */
package t3.utils.editor.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.menus.ContextMenuContribution;
import t3.utils.editor.EditorLanguage;
import t3.utils.parsing.JsonParseException2;
import t3.utils.shell.json.parser.JsonParser2;

/**
 * A code editor for JSON queries and documents or SQL: a JFace source viewer with syntax colours,
 * an edit context menu, optional code completion, optional JSON validation (the first error is
 * underlined) and a dirty state measured against the text last loaded.
 */
public class JsonTextEditor extends Composite {
    /** Option: the text can't be changed. */
    public static final int READ_ONLY = 1;
    /** Option: the text can be changed. */
    public static final int EDITABLE = 2;
    /** Option: show line numbers' worth of left margin. */
    public static final int LINE_NUMBERS = 4;
    /** Option: validate the JSON while typing. */
    public static final int VALIDATE = 512;
    /** Option: wrap long lines. */
    public static final int WORD_WRAP = 1024;

    private final SourceViewer viewer;
    /**
     * The option bits given to the constructor; for example, EDITABLE | VALIDATE is 514.
     */
    private final int options;
    private EditorLanguage language;
    /**
     * Stored for the host role; dirty changes are not sent here.
     */
    private EditorHost host;
    /**
     * Told of each dirty-state flip, in the order they were added.
     */
    private final List<EditorHost> editorListeners = new ArrayList<>();
    /**
     * Insertion order makes contributions fill the menu in the order they were added; adding one
     * again replaces its info.
     */
    private final Map<ContextMenuContribution, String> contributions = new LinkedHashMap<>();
    private ContentAssistant contentAssistant;
    /**
     * Kept so that a later setCompletionProcessor can remove it before installing another.
     */
    private VerifyKeyListener completionKeyListener;
    private Menu contextMenu;
    /**
     * The clean text; the editor is dirty when the current text differs from it.
     */
    private String originalText = "";
    private boolean dirty;
    private boolean validationEnabled;
    /**
     * The one squiggle currently drawn, or null; validate removes it before checking again.
     */
    private StyleRange errorRange;
    /**
     * A TreeSet keeps the offsets sorted and unique.
     */
    private final Set<Integer> documentStarts = new TreeSet<>();
    /**
     * Only the keys are read, as regions; the values are ignored.
     */
    private Map<?, ?> idRegions = Map.of();

    public JsonTextEditor(Composite parent, int style, EditorLanguage language, int options) {
        this(parent, style, language, options, (EditorHost) null);
    }

    public JsonTextEditor(Composite parent, int style, EditorLanguage language, int options, EditorHost host) {
        super(parent, SWT.NONE);
        this.language = language;
        this.options = options;
        this.host = host;
        // VALIDATE is bit 512; the flag can be changed later with setValidationEnabled.
        this.validationEnabled = (options & VALIDATE) != 0;
        setLayout(new FillLayout());

        // MULTI and both scroll bars are added to whatever style the caller passes.
        viewer = new SourceViewer(this, null, style | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.configure(new Configuration());
        viewer.setDocument(new Document(""));
        // Editable unless the READ_ONLY bit is set; no other bit affects editability.
        viewer.setEditable((options & READ_ONLY) == 0);

        final StyledText text = viewer.getTextWidget();
        text.setWordWrap((options & WORD_WRAP) != 0);
        if ((options & LINE_NUMBERS) != 0) {
            // LINE_NUMBERS only widens the left margin by 6 pixels; no ruler is added.
            text.setLeftMargin(6);
        }
        // Every change, typed or programmatic, recomputes dirty and reruns validation.
        text.addModifyListener(e -> onTextModified());
        text.addPaintListener(e -> paintDocumentSeparators(e.gc));
        // The menu is created here, so it exists before the first right-click.
        text.setMenu(getContextMenu());
    }

    public JsonTextEditor(Composite parent, int style, EditorLanguage language, int options,
            IContentAssistProcessor completionProcessor) {
        // Delegates with a null host, then installs completion.
        this(parent, style, language, options, (EditorHost) null);
        setCompletionProcessor(completionProcessor);
    }

    // ---------------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------------

    public String getText() {
        return viewer.getDocument().get();
    }

    /**
     * Replaces the whole text; it becomes the clean (not dirty) text.
     */
    public void setText(String text) {
        setText(text, false);
    }

    /**
     * Replaces the whole text. With markDirty the change counts as an unsaved edit; otherwise the
     * text becomes the clean text.
     */
    public void setText(String text, boolean markDirty) {
        // Null is treated as empty text.
        final String value = text == null ? "" : text;
        if (!markDirty) {
            originalText = value;
        }
        // Swaps in a fresh Document rather than editing in place; replaceText is the in-place
        // variant.
        viewer.setDocument(new Document(value));
        // Reapplied because the underlines belonged to the replaced text.
        applyIdRegions();
        // With markDirty and a text equal to the clean text, the editor stays clean; without
        // markDirty it is always clean afterwards.
        setDirty(markDirty && !value.equals(originalText));
    }

    /**
     * Loads text as the clean text (the editor is not dirty afterwards).
     */
    public void loadText(String text) {
        setText(text, false);
    }

    /**
     * Replaces the text in place, so the change can be undone; with markDirty it counts as an edit.
     */
    public void replaceText(String text, boolean markDirty) {
        final IDocument document = viewer.getDocument();
        final String value = text == null ? "" : text;
        final String before = document.get();
        // Going through the widget fires its Modify event, so onTextModified first compares
        // against the old clean text. When markDirty is false, listeners may hear dirty and then
        // clean.
        viewer.getTextWidget().replaceTextRange(0, before.length(), value);
        // With markDirty, the clean text stays put and dirty follows from the modify handler's
        // comparison.
        if (!markDirty) {
            originalText = value;
            setDirty(false);
        }
    }

    /**
     * The text the dirty state is measured against.
     */
    public void setOriginalText(String text) {
        originalText = text == null ? "" : text;
        // Dirty is recomputed at once against the current text.
        setDirty(!getText().equals(originalText));
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        // Listeners are told only on a real flip, so repeated calls with the same value are
        // silent.
        final boolean changed = this.dirty != dirty;
        this.dirty = dirty;
        if (changed) {
            // the host hears of option changes only; dirty changes go to the listeners
            for (EditorHost listener : editorListeners) {
                listener.onChanged(dirty);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Selection
    // ---------------------------------------------------------------------------------------------

    /** Selects from start to end (a caret when they are equal) and shows it. */
    public void selectRange(int start, int end) {
        final int length = getText().length();
        // For example, with 5 characters, selectRange(3, 10) becomes 3..5, a selection of 2.
        final int from = clamp(start, length);
        final int to = clamp(end, length);
        viewer.setSelectedRange(from, to - from);
        // Scrolls so the selection or caret is visible.
        viewer.revealRange(from, to - from);
    }

    /** Same as {@link #selectRange(int, int)}. */
    public void setSelection(int start, int end) {
        selectRange(start, end);
    }

    /** Selects length characters from offset. */
    public void setSelectedRange(int offset, int length) {
        selectRange(offset, offset + length);
    }

    /** The selection as {start, end}. */
    public int[] getSelectionRange() {
        final Point range = viewer.getSelectedRange();
        // The viewer gives offset and length; this turns them into start and end.
        return new int[] { range.x, range.x + range.y };
    }

    /** Restores a selection taken with {@link #getSelectionRange()}. */
    public void setSelectionRange(int[] range) {
        // Anything other than a two-element array is ignored.
        if (range != null && range.length == 2) {
            selectRange(range[0], range[1]);
        }
    }

    /** Pastes the clipboard's text at the caret (only into an editable editor). */
    public void paste() {
        if (viewer.isEditable()) {
            // A read-only editor ignores paste.
            viewer.getTextWidget().paste();
        }
    }

    /** Copies the selected text to the clipboard. */
    public void copySelection() {
        viewer.getTextWidget().copy();
    }

    // ---------------------------------------------------------------------------------------------
    // Widget
    // ---------------------------------------------------------------------------------------------

    public SourceViewer getViewer() {
        return viewer;
    }

    /** Same as {@link #getViewer()}. */
    public SourceViewer getSourceViewer() {
        return getViewer();
    }

    public StyledText getTextWidget() {
        return viewer.getTextWidget();
    }

    public int getLineHeight() {
        return viewer.getTextWidget().getLineHeight();
    }

    public boolean isWordWrap() {
        return viewer.getTextWidget().getWordWrap();
    }

    public void setEditable(boolean editable) {
        viewer.setEditable(editable);
    }

    @Override
    public boolean setFocus() {
        // SWT moves the focus here while the editor's own text is already gone (a tab being closed)
        StyledText text = viewer.getTextWidget();
        // Returns false instead of touching a disposed widget.
        return text != null && !text.isDisposed() && text.setFocus();
    }

    public void addTextModifyListener(ModifyListener listener) {
        // The listener goes on the widget, so it also fires for programmatic text changes.
        viewer.getTextWidget().addModifyListener(listener);
    }

    /** Adds a listener told when the editor becomes dirty or clean again. */
    public void addEditorListener(EditorHost listener) {
        editorListeners.add(listener);
    }

    public EditorLanguage getLanguage() {
        return language;
    }

    /** Switches the syntax colouring to another language. */
    public void setLanguage(EditorLanguage language) {
        this.language = language;
        final String text = getText();
        // The scanner reads the language when it is created, so the viewer is reconfigured with a
        // new Configuration and the text is reloaded into a fresh Document to recolour it.
        viewer.unconfigure();
        viewer.configure(new Configuration());
        viewer.setDocument(new Document(text));
    }

    /** Turns code completion on with the given processor (Ctrl+Space and auto activation). */
    public void setCompletionProcessor(IContentAssistProcessor processor) {
        // The old assistant and key listener are removed first so that repeated calls don't stack;
        // a null processor just turns completion off.
        if (contentAssistant != null) {
            contentAssistant.uninstall();
            contentAssistant = null;
        }
        if (completionKeyListener != null) {
            viewer.getTextWidget().removeVerifyKeyListener(completionKeyListener);
            completionKeyListener = null;
        }
        if (processor == null) {
            return;
        }
        contentAssistant = new ContentAssistant();
        contentAssistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
        contentAssistant.enableAutoActivation(true);
        // With auto activation on, proposals pop up 300 ms after a trigger.
        contentAssistant.setAutoActivationDelay(300);
        contentAssistant.install(viewer);
        completionKeyListener = e -> {
            // MOD1 is Ctrl, or Command on macOS; setting doit to false keeps the space from being
            // typed.
            if (e.keyCode == ' ' && (e.stateMask & SWT.MOD1) != 0) {
                e.doit = false;
                contentAssistant.showPossibleCompletions();
            }
        };
        viewer.getTextWidget().addVerifyKeyListener(completionKeyListener);
    }

    /** Turns the JSON check while typing on or off. */
    public void setValidationEnabled(boolean enabled) {
        validationEnabled = enabled;
        // Rerun at once so that an existing error is drawn or cleared.
        validate();
    }

    // ---------------------------------------------------------------------------------------------
    // Documents view support
    // ---------------------------------------------------------------------------------------------

    /** Offsets where a new document starts; a separator line is drawn above each. */
    public void setDocumentStarts(Collection<Integer> starts) {
        documentStarts.clear();
        if (starts != null) {
            documentStarts.addAll(starts);
        }
        // Redraws so the separators repaint at the new offsets.
        viewer.getTextWidget().redraw();
    }

    /** Text regions (IRegion or Point keys) of document ids; they are shown underlined. */
    public void setIdRegions(Map<?, ?> regions) {
        idRegions = regions == null ? Map.of() : regions;
        applyIdRegions();
    }

    // ---------------------------------------------------------------------------------------------
    // Context menu
    // ---------------------------------------------------------------------------------------------

    /** The pop-up menu of the text; it is rebuilt each time it opens. */
    public Menu getContextMenu() {
        // Created lazily, and again if disposed; the Show listener refills it each time it opens.
        if (contextMenu == null || contextMenu.isDisposed()) {
            contextMenu = new Menu(viewer.getTextWidget());
            contextMenu.addListener(SWT.Show, e -> fillContextMenu(contextMenu));
        }
        return contextMenu;
    }

    /** Adds entries to the context menu each time it opens. */
    public void addContribution(ContextMenuContribution contribution, String info) {
        contributions.put(contribution, info);
    }

    public void removeContribution(ContextMenuContribution contribution) {
        contributions.remove(contribution);
    }

    /** Hook for subclasses to change the menu after the edit entries were added. */
    protected Menu customizeMenu(Menu menu) {
        return menu;
    }

    private void fillContextMenu(Menu menu) {
        // Old items are disposed so that entries don't pile up over repeated openings.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        final StyledText text = viewer.getTextWidget();
        final boolean editable = viewer.isEditable();
        final boolean selected = text.getSelectionCount() > 0;
        // Cut needs both an editable text and a selection, Copy needs only a selection, and Paste
        // needs only editability.
        addItem(menu, "Cu&t", editable && selected, text::cut);
        addItem(menu, "&Copy", selected, text::copy);
        addItem(menu, "&Paste", editable, text::paste);
        new MenuItem(menu, SWT.SEPARATOR);
        addItem(menu, "Select &All", true, text::selectAll);
        // Subclass changes come before the contributions, so contributions always land at the end.
        customizeMenu(menu);
        for (Map.Entry<ContextMenuContribution, String> entry : contributions.entrySet()) {
            // Each contribution gets the menu and the info string stored with it.
            entry.getKey().contribute(menu, entry.getValue());
        }
    }

    private static void addItem(Menu menu, String label, boolean enabled, Runnable action) {
        final MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(label);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, e -> action.run());
    }

    // ---------------------------------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------------------------------

    private void onTextModified() {
        // Runs for every change of the widget's text.
        setDirty(!getText().equals(originalText));
        validate();
    }

    private void validate() {
        final StyledText text = viewer.getTextWidget();
        if (errorRange != null) {
            // Only the underline is removed; the syntax colours are repainted by the reconciler.
            viewer.invalidateTextPresentation();
            errorRange = null;
        }
        // SQL, empty text or disabled validation get no check, but any earlier squiggle is already
        // gone by this point.
        if (!validationEnabled || isSql() || text.getCharCount() == 0) {
            return;
        }
        try {
            // Only the first error is reported, through the exception; valid text leaves no
            // underline.
            new JsonParser2().validate(getText(), true, true);
        } catch (JsonParseException2 e) {
            // Clamps the offset into the text; for example, length 10 and error offset 15 give 9,
            // and the underline covers that one character.
            final int offset = Math.min(e.getOffset(), Math.max(0, text.getCharCount() - 1));
            errorRange = new StyleRange(offset, Math.min(1, text.getCharCount() - offset), null, null);
            errorRange.underline = true;
            errorRange.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
            errorRange.underlineColor = getDisplay().getSystemColor(SWT.COLOR_RED);
            text.setStyleRange(errorRange);
        }
    }

    private void applyIdRegions() {
        final StyledText text = viewer.getTextWidget();
        final int length = text.getCharCount();
        for (Object key : idRegions.keySet()) {
            int offset;
            int size;
            // An IRegion key gives the offset and length directly.
            if (key instanceof IRegion region) {
                offset = region.getOffset();
                size = region.getLength();
            } else if (key instanceof Point point) {
                offset = point.x;
                // A Point key holds start and end, so its length is y minus x; for example, (4, 9)
                // underlines 5 characters.
                size = point.y - point.x;
            } else {
                continue;
            }
            // Regions that are empty or run past the text are skipped; for example, offset 15 with
            // size 10 in a 20-character text.
            if (offset < 0 || size <= 0 || offset + size > length) {
                continue;
            }
            final StyleRange range = new StyleRange();
            range.start = offset;
            range.length = size;
            range.underline = true;
            text.setStyleRange(range);
        }
    }

    private void paintDocumentSeparators(org.eclipse.swt.graphics.GC gc) {
        if (documentStarts.isEmpty()) {
            return;
        }
        final StyledText text = viewer.getTextWidget();
        final int length = text.getCharCount();
        // Separators are drawn in the widget's normal shadow colour.
        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        final int width = text.getClientArea().width;
        for (int offset : documentStarts) {
            if (offset < 0 || offset > length) {
                continue;
            }
            // Each start's line gets a line at its top pixel across the visible width; an offset
            // equal to the length is allowed because it still maps to the last line.
            final int line = text.getLineAtOffset(offset);
            final int y = text.getLinePixel(line);
            gc.drawLine(0, y, width, y);
        }
    }

    private boolean isSql() {
        // Compares by enum name; a null language counts as JSON.
        return language != null && "SQL".equals(language.name());
    }

    private static int clamp(int value, int length) {
        // Limits the value to 0..length; for example, -3 becomes 0.
        return Math.max(0, Math.min(value, length));
    }

    /**
     * Colours strings, numbers, keywords and (for JSON) the shell's type functions.
     */
    private final class Configuration extends SourceViewerConfiguration {
        @Override
        public PresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
            final PresentationReconciler reconciler = new PresentationReconciler();
            // One damager-repairer driven by the rule scanner handles the whole document, which
            // has only the default content type.
            final DefaultDamagerRepairer repairer = new DefaultDamagerRepairer(createScanner());
            reconciler.setDamager(repairer, IDocument.DEFAULT_CONTENT_TYPE);
            reconciler.setRepairer(repairer, IDocument.DEFAULT_CONTENT_TYPE);
            return reconciler;
        }

        private RuleBasedScanner createScanner() {
            final Display display = Display.getDefault();
            final IToken string = token(display.getSystemColor(SWT.COLOR_DARK_GREEN), SWT.NORMAL);
            final IToken number = token(display.getSystemColor(SWT.COLOR_DARK_BLUE), SWT.NORMAL);
            final IToken keyword = token(display.getSystemColor(SWT.COLOR_DARK_MAGENTA), SWT.BOLD);
            final IToken comment = token(display.getSystemColor(SWT.COLOR_DARK_GRAY), SWT.ITALIC);
            // The scanner tries the rules in order at each position, so quoted strings win over
            // the numbers and words inside them.
            final List<IRule> rules = new ArrayList<>();
            rules.add(new SingleLineRule("\"", "\"", string, '\\'));
            rules.add(new SingleLineRule("'", "'", string, '\\'));
            rules.add(new NumberRule(number));
            // Words not in the list get Token.UNDEFINED and stay uncoloured.
            final WordRule words = new WordRule(new Words(), Token.UNDEFINED, !isSql());
            if (isSql()) {
                // With a null end sequence, the SQL line comment runs to the end of the line or of
                // the text.
                rules.add(new SingleLineRule("--", null, comment, (char) 0, true));
                rules.add(new MultiLineRule("/*", "*/", comment));
                for (String word : SQL_KEYWORDS) {
                    words.addWord(word, keyword);
                }
            } else {
                // JSON gets only // line comments.
                rules.add(new SingleLineRule("//", null, comment, (char) 0, true));
                for (String word : JSON_KEYWORDS) {
                    words.addWord(word, keyword);
                }
            }
            rules.add(words);
            final RuleBasedScanner scanner = new RuleBasedScanner();
            scanner.setRules(rules.toArray(new IRule[0]));
            return scanner;
        }

        private IToken token(Color color, int style) {
            // Sets the foreground only; the background stays the widget's.
            return new Token(new TextAttribute(color, null, style));
        }
    }

    private static final class Words implements IWordDetector {
        @Override
        public boolean isWordStart(char c) {
            // Letters, $ and _ start a word and digits may follow, so $match or NumberLong scan as
            // single words.
            return Character.isLetter(c) || c == '$' || c == '_';
        }

        @Override
        public boolean isWordPart(char c) {
            return Character.isLetterOrDigit(c) || c == '$' || c == '_';
        }
    }

    /**
     * Words highlighted for JSON, including the shell's constructor names.
     */
    private static final String[] JSON_KEYWORDS = { "true", "false", "null", "undefined", "ObjectId", "ISODate",
            "Date", "NumberLong", "NumberInt", "NumberDecimal", "Timestamp", "BinData", "UUID", "MinKey", "MaxKey",
            "DBRef", "RegExp" };

    /**
     * SQL keywords; as the word rule is case-sensitive for SQL, they match exactly as written
     * here.
     */
    private static final String[] SQL_KEYWORDS = { "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "IS", "NULL",
            "LIKE", "BETWEEN", "ORDER", "BY", "GROUP", "HAVING", "LIMIT", "OFFSET", "AS", "ASC", "DESC", "JOIN",
            "INNER", "LEFT", "RIGHT", "OUTER", "ON", "DISTINCT", "COUNT", "SUM", "AVG", "MIN", "MAX", "INSERT",
            "INTO", "VALUES", "UPDATE", "SET", "DELETE", "TRUE", "FALSE", "CASE", "WHEN", "THEN", "ELSE", "END" };
}
