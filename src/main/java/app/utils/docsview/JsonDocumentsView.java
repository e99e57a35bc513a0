/*
 * Renders a page of documents as one highlighted JSON text and maps text positions back to
 * documents. showDocuments concatenates the rendering of each document, with a marker in front of
 * new ones, and fills two shared maps: docStarts links each start offset to its document, and
 * docRanges gives each document its [start, end) span. Selection queries, the action state, edit
 * mapping and reveal all read these maps, so they reflect the text that was built last. Shortcuts
 * and mouse and selection listeners on the editor's text widget pass user actions to the host,
 * which also answers the read-only and modifiable queries.
 */
package app.utils.docsview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.eclipse.jface.text.Region;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.menus.ContextMenuContribution;
import app.utils.ConnectionInfo;
import app.utils.CutOffMode;
import app.utils.RenderedText;
import app.utils.document.DocumentContainer;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.gui.EditableView;
import t3.utils.export.ExportFormat;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.preferences.display.DisplayPreferences;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.widgetid.WidgetIds;

/**
 * The JSON documents view which renders returned MongoDB documents in JSON syntax
 * highlighted text.
 */
public class JsonDocumentsView extends Composite implements EditableView {

    public static final String PURE_JSON_HINT = String.format(
            "The [%s] format shows documents as pure JSON. MongoDB specific types are omitted "
                    + "and values might lose accuracy.",
            ExportFormat.JSON_PURE_MULTILINE.value());

    /**
     * A text placed in front of new documents, intended to make it very clear that the document is
     * new.
     */
    private static final String NEW_DOCUMENT_MARKER = "// Newly added document\n";

    /**
     * Created in the constructor before anything reads it. getMenuHelper relies on it being a
     * ViewContextMenu.
     */
    final JsonTextEditor editor;
    /**
     * Text most recently handed to the editor. showDocuments compares against it to skip unchanged
     * refreshes, and mapSelection checks rendered documents against it. It stays null until the
     * first showDocuments call.
     */
    private String currentText;
    /**
     * Format used by renderDocument. Changing it through setFormat does not re-render anything
     * until showDocuments runs again.
     */
    private ExportFormat format = ExportFormat.JSON_MONGO_SHELL;

    /** A reference to the private StyledText method responsible for setting the caret location. */
    private Method caretMethod;

    /**
     * Receives every user action and answers the read-only and modifiable queries. It is also
     * given to the listeners and to the filter state.
     */
    protected final ResultsUpdateListener host;
    protected ConnectionInfo converter;

    // Map to track where each document starts and which text range it covers.
    protected TreeMap<Integer, DocumentField> docStarts = new TreeMap<>();
    /**
     * docStarts above maps each start offset to its document. docRanges holds the span of each
     * shown document as Point(x = start offset, including any new-document marker; y = exclusive
     * end, including the trailing newline). showDocuments clears and rebuilds both maps together.
     */
    protected HashMap<DocumentField, Point> docRanges = new HashMap<>();

    public JsonDocumentsView(Composite parent, int style, ResultsUpdateListener host,
            ConnectionInfo converter) {
        // Construction fails with a RuntimeException if lookupMouseLocationMethod cannot find the
        // private StyledText method.
        super(parent, style);
        this.host = host;
        this.converter = converter;

        // the SWT method responsible for setting the caret location on mouse down
        caretMethod = lookupMouseLocationMethod();

        // One column with no spacing or margins, so the editor fills the whole composite.
        this.setLayout(GridLayoutBuilder.create()
                .numColumns(1)
                .equalWidth(false)
                .spacing(0, 0) // zero horizontal/vertical spacing
                .margins(0, 0, 0, 0) // no margin at all
                .build());

        this.editor = createEditor();
        // Has no effect at this point because currentText is still null; text appears only once
        // showDocuments runs.
        refreshText();

        // The shortcut handlers go onto the editor's text widget. Each enabledIf check rebuilds
        // the action state at the moment it is evaluated.
        final ShortcutTable shortcuts = createMenuBindings(host);
        KeyListeners.attachToText(editor.getViewer().getTextWidget(), shortcuts);
        WidgetIds.setId(editor.getViewer().getTextWidget(), "DOCS_JSON_VIEW_TEXT");

        attachListeners(host);
    }

    /**
     * Looks up StyledText's private doMouseLocationChange(int, int, boolean) by reflection and
     * makes it accessible once, so moveCaret can call it repeatedly. A missing method is wrapped
     * in an unchecked RuntimeException.
     */
    private static Method lookupMouseLocationMethod() {
        try {
            Method m = StyledText.class.getDeclaredMethod("doMouseLocationChange", int.class,
                    int.class, boolean.class);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException shouldNotHappen) {
            throw new RuntimeException("Could not obtain accessor to private SWT method "
                    + "'StyledText.doMouseLocationChange(int,int,boolean)'. Please update the method "
                    + "doMouseLocationChange() accordingly to reflect the latest changes in SWT.",
                    shouldNotHappen);
        }
    }

    private JsonTextEditor createEditor() {
        // Builds the editor as a ViewContextMenu, the type getMenuHelper casts back to. It fills
        // and grabs all space in the single-column layout.
        JsonTextEditor container = new ViewContextMenu(this, this, SWT.NONE,
                EditorLanguage.JAVA_JSON, 1029);
        container.setLayoutData(
                GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        return container;
    }

    private void attachListeners(ResultsUpdateListener host) {
        // Selection changes and mouse clicks on the text widget go to helper classes that receive
        // both this view and the host.
        editor.getViewer().getTextWidget().addSelectionListener(new PromptContentFactory(this, host));
        editor.getViewer().getTextWidget().addMouseListener(new InputAction(this, host));
    }

    @Override
    public boolean isReadOnly() {
        return host.isReadOnly();
    }

    @Override
    public boolean isModifiable() {
        return host.isModifiable();
    }

    /**
     * Moves the text widget's caret to the widget coordinates (x, y) through the reflected private
     * method, passing the boolean straight through. Any failure, including an invocation error, is
     * logged, and the caret then stays where it was.
     */
    final void moveCaret(int x, int y, boolean b) {
        try {
            caretMethod.invoke(editor.getViewer().getTextWidget(), x, y, b);
        } catch (Exception e) {
            Logger.error(e, "Could not adjust caret based on mouse coordinates.");
        }
    }

    public Menu getContextMenu() {
        return editor.getContextMenu();
    }

    /**
     * Stores the text and pushes it to the editor as its original text. showDocuments calls this
     * before editor.setText.
     */
    private void setCurrentText(String text) {
        this.currentText = text;
        refreshText();
    }

    /**
     * The null checks make this harmless during construction and before any documents have been
     * shown.
     */
    private void refreshText() {
        if ((editor != null) && (this.currentText != null)) {
            editor.setOriginalText(this.currentText);
        }
    }

    /**
     * Attaches the given listener to the text widget of the raw text editor.
     *
     * @see org.eclipse.swt.widgets.Control#addFocusListener(FocusListener)
     */
    public void addTextFocusListener(FocusListener listener) {
        // When the text widget is missing or disposed, the listener is silently not registered.
        StyledText text = editor.getViewer().getTextWidget();
        if ((text != null) && (!text.isDisposed())) {
            text.addFocusListener(listener);
        }
    }

    public JsonTextEditor getEditor() {
        return editor;
    }

    /**
     * Rebuilds the whole text and both offset maps from the container's documents; null input
     * changes nothing. Example: an existing document whose rendering is 10 characters long
     * occupies [0, 11) with its newline. A following new document with a 5-character rendering
     * starts at 11, gets the 24-character marker and ends at 11 + 24 + 6 = 41.
     */
    public void showDocuments(DocumentContainer result, boolean preserveViewPosition) {
        if (result == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        int offset = 0;
        docStarts.clear();
        docRanges.clear();
        // Maps each highlighted ObjectId span, in whole-text coordinates, to its field node. The
        // map is handed to the editor only after the new text is set.
        Map<Region, FieldNode> idRegionToIdNode = new HashMap<>();
        try {
            for (int idx = 0; (idx < result.getDocuments().size()); ++idx) {
                DocumentField doc = (DocumentField) result.getDocuments().get(idx);
                String prefix = newDocumentPrefix(doc);
                builder.append(prefix);
                RenderedText resultText = renderDocument(doc);
                String docText = resultText.text + "\n"; // line break between documents
                builder.append(docText);

                // The key is the offset before the marker, so a selection on the marker also
                // selects its document.
                docStarts.put(offset, doc);
                docRanges.put(doc, new Point(offset, offset + prefix.length() + docText.length()));

                // remember the document ID positions by rendered document
                List<FieldNode> ids = (List<FieldNode>) doc.getChildrenOfType(FieldType.OBJECT_ID, true);
                // The ObjectId lookup is recursive, so nested IDs are included. A node gets no
                // region unless the renderer recorded both a start and an end offset for it.
                for (FieldNode idNode : ids) {
                    Integer idStart = (Integer) resultText.startOffsets.get(idNode);
                    Integer idEnd = (Integer) resultText.endOffsets.get(idNode);
                    if ((idStart != null) && (idEnd != null)) {
                        // Renderer offsets are relative to the rendered document, so the document
                        // start and the marker length are added. An ID at 4..28 in the second
                        // document above becomes Region(11 + 24 + 4, 24).
                        Region region = new Region(offset + prefix.length() + idStart, idEnd - idStart);
                        idRegionToIdNode.put(region, idNode);
                    }
                }

                offset += prefix.length() + docText.length();
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the partial text is dropped in favour of a short message. Both
            // maps are cleared, so no selection maps to a document.
            builder = null;
            System.gc();
            builder = new StringBuilder("Current page is too large for JSON view.\n\n"
                    + "Please switch to tree or table view.");
            docStarts.clear();
            docRanges.clear();
        }

        // When the text is unchanged the method returns early. The maps were already rebuilt
        // above, but the editor keeps its text, scroll position, document starts and ID regions.
        String allText = builder.toString();
        // skip complete refresh if the JSON text did not change
        if (allText.equals(currentText)) {
            return;
        }

        // remember the scroll position
        int topIndex = editor.getViewer().getTopIndex();
        // The top line is read before the text is replaced so it can be restored below. This local
        // set shadows the docStarts field and holds the offsets the editor marks as document
        // starts.
        final Set<Integer> docStarts;
        // Mongoexport format is one document per line
        if (format.equals(ExportFormat.JSON_MONGOEXPORT)) {
            // mongoexport output puts one document per line, so no starts are marked.
            docStarts = Collections.emptySet();
        } else if (this.docStarts.isEmpty()) {
            docStarts = Collections.emptySet();
        } else {
            // skip the first document start
            int firstStart = this.docStarts.firstKey();
            // Every start except the first is marked; with starts 0, 11 and 41 the editor gets
            // {11, 41}.
            docStarts = new HashSet<>(this.docStarts.navigableKeySet().tailSet(firstStart, false));
        }

        editor.setDocumentStarts(docStarts);
        // currentText already holds the new text by the time the editor's setText runs.
        setCurrentText(allText);
        editor.setText(allText, false);
        editor.setDocumentStarts(docStarts);

        editor.setIdRegions(idRegionToIdNode);

        // The saved top line is restored only when asked for; otherwise the position is whatever
        // setText leaves.
        if (preserveViewPosition) {
            editor.getViewer().setTopIndex(topIndex);
        }
    }

    /**
     * Returns the marker for documents flagged as new, otherwise an empty string. mapSelection
     * uses its length to skip past the marker.
     */
    private static String newDocumentPrefix(DocumentField doc) {
        return doc.isNew ? NEW_DOCUMENT_MARKER : "";
    }

    /**
     * Reads the cut-off preference on each call: binary blobs are always cut off, and nested
     * objects and arrays only when the preference is set. A later render can therefore differ from
     * the text on screen.
     */
    private RenderedText renderDocument(DocumentField doc) {
        final CutOffMode mode;
        if (DisplayPreferences.getInstance().getCutOffNestedValues()) {
            mode = CutOffMode.CUT_OFF_BINARY_BLOBS_OBJECTS_ARRAYS;
        } else {
            mode = CutOffMode.CUT_OFF_BINARY_BLOBS;
        }

        RenderedText resultText = converter.getRenderer(format).render(doc, mode);
        return resultText;
    }

    /**
     * Only stores the format; showDocuments must run again for the view to use it.
     */
    public void setFormat(ExportFormat format) {
        this.format = format;
    }

    /**
     * Returns the first selected document in text order, or null when the selection touches none.
     */
    public DocumentField getSelectedDocument() {
        List<DocumentField> selection = getSelectedDocuments();
        return selection.isEmpty() ? null : selection.get(0);
    }

    /**
     * Returns all documents which overlap the current text selection.
     *
     * @return selected documents
     */
    public List<DocumentField> getSelectedDocuments() {
        List<DocumentField> result = new ArrayList<>(); // empty result
        Point rangeRaw = editor.getViewer().getSelectedRange();
        // Converts the viewer's (offset, length) pair into [start, end).
        Point range = new Point(rangeRaw.x, rangeRaw.x + rangeRaw.y);
        // docStarts is iterated in offset order, so the result follows text order.
        for (Map.Entry<Integer, DocumentField> entry : docStarts.entrySet()) {
            int start = entry.getKey();
            int end = docRanges.get(entry.getValue()).y;
            // A document is picked when the selection crosses its start, crosses its end or begins
            // inside it. With a document at [11, 41), a caret at 20 passes the third test and a
            // selection from 5 to 15 passes the first. A caret at 41 belongs to the next document
            // instead.
            if (((range.x < start) && (range.y > start)) || ((range.y > end) && (range.x < end))
                    || ((range.x >= start) && (range.x < end))) {
                result.add(entry.getValue());
            }
        }

        return result;
    }

    /**
     * Copies the selected documents into a new list.
     */
    public List copySelectedDocuments() {
        // Shallow copy: the list is new, but it holds the same DocumentField objects.
        List<DocumentField> result = new ArrayList<>();

        List<DocumentField> allSelected = getSelectedDocuments();
        for (DocumentField next : allSelected) {
            result.add(next);
        }
        return result;
    }

    public List getNoDocuments() {
        return new ArrayList<>();
    }

    public int getSelectedCount() {
        return getSelectedDocuments().size();
    }

    /**
     * True only when two or more documents are selected.
     */
    private boolean hasMultipleSelection() {
        return (this.getSelectedCount() > 1);
    }

    /**
     * Insert and collection editing are always on in this view, while update and follow-reference
     * are off. More than one selected document enables multi-document remove and copy. Exactly one
     * enables remove, single copy, edit and view; with none, only the defaults remain.
     */
    ViewActionState createActionState() {
        ViewActionState state = new ViewActionState(this);
        boolean multipleSelection = hasMultipleSelection();
        state.setHasDocuments(!docStarts.isEmpty());
        state.setInsertEnabled(true);
        state.setCollectionEditable(true);
        state.setUpdateEnabled(false);
        state.setCopySingleEnabled(false);
        state.setFollowReferenceEnabled(false);
        if (multipleSelection) {
            state.setRemoveMultipleEnabled(true);
            state.setCopyMultipleEnabled(true);
        } else if (getSelectedDocument() != null) {
            state.setRemoveEnabled(true);
            state.setCopySingleEnabled(true);
            state.setEditEnabled(true);
            state.setViewEnabled(true);
        }
        return state;
    }

    /**
     * View switching and select-all have no condition. Edit, view and single remove also require
     * that no more than one document is selected, and multi-document remove requires more than
     * one.
     */
    private ShortcutTable createMenuBindings(ResultsUpdateListener host) {
        ShortcutTable shortcuts = new ShortcutTable();
        shortcuts.bind(ShortcutAction.MAIN_MENU_VIEW_ENABLE_TREE_VIEW).perform(host::showTreeView);
        shortcuts.bind(ShortcutAction.MAIN_MENU_VIEW_ENABLE_TABLE_VIEW).perform(host::showTableView);
        shortcuts.bind(ShortcutAction.MAIN_MENU_VIEW_ENABLE_JSON_VIEW).perform(host::showJsonView);
        shortcuts.bind(ShortcutAction.MAIN_MENU_DOCUMENT_EDIT_DOCUMENT)
                .enabledIf(() -> createActionState().isEditEnabled() && !hasMultipleSelection())
                .perform(this::editSelectedDocument);
        shortcuts.bind(ShortcutAction.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT)
                .enabledIf(() -> createActionState().isViewEnabled() && !hasMultipleSelection())
                .perform(host::viewDocument);
        shortcuts.bind(ShortcutAction.MAIN_MENU_COLLECTION_INSERT_DOCUMENT)
                .enabledIf(() -> createActionState().isInsertEnabled())
                .perform(host::insertDocument);
        shortcuts.bind(ShortcutAction.MAIN_MENU_EDIT_COPY_DOCUMENT)
                .enabledIf(() -> createActionState().isCopySingleEnabled()
                        || createActionState().isCopyMultipleEnabled())
                .perform(host::copyDocuments);
        shortcuts.bind(ShortcutAction.MAIN_MENU_COLLECTION_UPDATE_DIALOG)
                .enabledIf(() -> createActionState().isUpdateEnabled())
                .perform(() -> host.openUpdateDialog(false));
        shortcuts.bind(ShortcutAction.MAIN_MENU_EDIT_PASTE_DOCUMENTS)
                .enabledIf(() -> createActionState().isCollectionEditable())
                .perform(host::pasteDocuments);
        shortcuts.bind(ShortcutAction.MAIN_MENU_COLLECTION_REMOVE_DIALOG)
                .enabledIf(() -> createActionState().isCollectionEditable())
                .perform(() -> host.openRemoveDialog(false));
        shortcuts.bind(ShortcutAction.RESULT_VIEWS_FOLLOW_REFERENCE)
                .enabledIf(() -> createActionState().isFollowReferenceEnabled())
                .perform(host::followReference);
        shortcuts.bind(ShortcutAction.MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS)
                .enabledIf(() -> createActionState().isRemoveMultipleEnabled() && hasMultipleSelection())
                .perform(host::removeDocuments);
        shortcuts.bind(ShortcutAction.MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT)
                .enabledIf(() -> createActionState().isRemoveEnabled() && !hasMultipleSelection())
                .perform(host::removeDocument);
        shortcuts.bind(ShortcutAction.GENERAL_SELECT_ALL).perform(host::selectAll);
        return shortcuts;
    }

    /**
     * The changed document is not used; the whole container is re-rendered and the scroll position
     * is kept.
     */
    void documentChanged(DocumentContainer result, DocumentField doc) {
        showDocuments(result, true);
    }

    /**
     * Edits the first selected document, and does nothing when no document is selected or it has
     * no recorded span. The raw selection is passed as whole-text [start, end) together with a
     * mapping of the document's position, and the host builds the editor from its context.
     */
    private void editSelectedDocument() {
        DocumentField doc = getSelectedDocument();
        if (doc == null) {
            return;
        }

        Point viewDocRange = docRanges.get(doc);
        if (viewDocRange == null) {
            return;
        }

        Point range = editor.getViewer().getSelectedRange();
        TextRange selection = new TextRange(range.x, range.x + range.y);
        final SelectionMapping mapping = mapSelection(doc, viewDocRange);
        host.editDocument((Function<EditorContext, DocumentEditor>) context -> DocumentEditors.create(mapping, context, selection));
    }

    /**
     * Re-renders the document and compares it with the shown text from the end of the marker up to
     * just before the trailing newline. Only a match yields a real mapping. A mismatch, for
     * example after setFormat or a cut-off preference change without re-showing, logs a warning
     * and yields an unmapped one.
     */
    private SelectionMapping mapSelection(DocumentField doc, Point viewRange) {
        int selectionShift = newDocumentPrefix(doc).length();
        RenderedText renderedDoc = renderDocument(doc);
        final SelectionMapping map;
        // For the new document at [11, 41), the compared span runs from 35 to 40, exactly its
        // 5-character rendering.
        if (SelectionMapping.textMatches(currentText, viewRange.x + selectionShift, viewRange.y - 1, renderedDoc.text)) {
            map = new SelectionMapping(doc, renderedDoc, viewRange.x, selectionShift);
        } else {
            Logger.warn("The JSON view text of a document changed since it was shown, selection is not mapped");
            map = SelectionMapping.unmapped(doc, viewRange.x, selectionShift);
        }
        return map;
    }

    /**
     * Scrolls the document's whole span, marker included, into view. A document that is not in the
     * current text is ignored.
     */
    public void revealDocument(DocumentField doc) {
        Point viewDocRange = docRanges.get(doc);
        if (viewDocRange == null) {
            return;
        }

        // scroll the document into view
        editor.getViewer().revealRange(viewDocRange.x, viewDocRange.y - viewDocRange.x);
    }

    public boolean isAlive() {
        return (!SwtUtils.isDisposed(this)) && (!SwtUtils.isDisposed(editor));
    }

    public ExportFormat getFormat() {
        return format;
    }


    public void addMenuItem(ContextMenuContribution contribution, final String info) {
        // Menu contributions go straight to the editor, which owns the context menu.
        editor.addContribution(contribution, info);
    }


    public void removeMenuItem(ContextMenuContribution contribution) {
        editor.removeContribution(contribution);
    }

    /** The filter state; the JSON view shows all documents unfiltered. */
    public SelectionState getFilterState() {
        // Created on first request and then reused.
        if (filterState == null) {
            filterState = new SelectionState(host);
        }
        return filterState;
    }

    private SelectionState filterState;

    public void setFocusListener(FocusListener listener) {
        // A null listener is ignored.
        if (listener != null) {
            addTextFocusListener(listener);
        }
    }

    /** Renders the documents again after one of them changed, keeping the scroll position. */
    public void refreshDocuments(DocumentContainer result, DocumentField doc) {
        documentChanged(result, doc);
    }

    /**
     * Selected rows and checked rows are both the documents touched by the text selection.
     */
    public List getSelectedRows() {
        return getSelectedDocuments();
    }

    public List getCheckedRows() {
        return getSelectedDocuments();
    }

    /** The shown documents, in text order. */
    public List getRows() {
        // A new list on each call, so changing it does not affect the view.
        return new ArrayList<>(docStarts.values());
    }

    public int getRowCount() {
        return docStarts.size();
    }

    public DocumentField getCurrentDocumentSource() {
        return getSelectedDocument();
    }

    public boolean isReady() {
        return isAlive();
    }

    /** The editor's menu helper, which adds the JSON view's own context menu items. */
    public ViewContextMenu getMenuHelper() {
        // The cast holds because createEditor always builds a ViewContextMenu.
        return (ViewContextMenu) editor;
    }
}
