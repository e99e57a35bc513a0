package t3.eldanex.gui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import app.eldanex.gui.AppWindow;
import app.utils.Clipboard2;
import app.utils.Triple;
import app.utils.connman.Connection;
import app.utils.docsview.DocsViewPanel;
import app.utils.docsview.FollowReferenceDialog;
import app.utils.docsview.ReferenceResolver;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import t3.utils.command.CommandBuilder;
import t3.utils.docsview.dialogs.InsertDocumentDialog;
import t3.utils.docsview.dialogs.JsonValidator;
import t3.utils.docsview.dialogs.UpdateDocumentsDialog;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.io.json.reader.DocumentJsonParser;
import t3.utils.json.JsonParsing;
import t3.utils.nodes.DocumentLocation;
import t3.utils.parsing.JsonParseException2;
import utils.collectionview.CollectionViewTab;

/**
 * The document actions of a collection tab's documents view (insert, paste, edit, update, delete,
 * follow reference, copy): each works on the tab's collection and runs the tab's query again after a
 * change.
 */
final class CollectionDocumentActions {

    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();
    private static final JsonValidator VALIDATOR = (json, silent) -> {
        if (silent && json.isBlank()) {
            return true;
        }
        DocumentJsonParser parser = new DocumentJsonParser();
        if (parser.isArray(json)) {
            parser.parseArray(json, false);
        } else {
            parser.parseDocument(json, false);
        }
        return true;
    };

    private final CollectionViewTab tab;
    private final DocsViewPanel view;

    CollectionDocumentActions(CollectionViewTab tab, DocsViewPanel view) {
        this.tab = tab;
        this.view = view;
    }

    private Shell shell() {
        return tab.getShell();
    }

    private MongoCollection<Document> collection() {
        Connection connection = tab.getConnection();
        if (connection == null) {
            throw new IllegalStateException("The connection of the tab is not open.");
        }
        return connection.getDatabase(tab.getDatabaseName()).getCollection(tab.getCollectionName());
    }

    /** The documents of the selection (a selected field stands for its document), each once. */
    List<Document> selectedDocuments() {
        Map<DocumentField, Boolean> roots = new IdentityHashMap<>();
        List<Document> documents = new ArrayList<>();
        for (Object selected : view.getSelectedDocuments()) {
            DocumentField root = selected instanceof DocumentField document ? document
                    : selected instanceof FieldNode field ? field.getRootNode() : null;
            if (root != null && roots.put(root, Boolean.TRUE) == null) {
                documents.add(CommandBuilder.toDocument(root));
            }
        }
        return documents;
    }

    /** Copies the selected documents as JSON to the clipboard. */
    void copy() {
        List<String> texts = new ArrayList<>();
        for (Document document : selectedDocuments()) {
            texts.add(document.toJson(JSON));
        }
        if (!texts.isEmpty()) {
            Clipboard2.copyText(String.join("\n", texts));
        }
    }

    /** The insert dialog: one document or an array of documents. */
    void insert() {
        InsertDocumentDialog dialog = new InsertDocumentDialog(shell(), VALIDATOR, true);
        dialog.onSubmit(text -> insertText(text, dialog));
        dialog.open();
    }

    /** Inserts the documents on the clipboard (one document, an array, or one document a line). */
    void paste() {
        String text = Clipboard2.readText();
        if (text == null || text.isBlank()) {
            Dialogs.showInfo(shell(), "Paste Documents", "The clipboard holds no documents.");
            return;
        }
        if (!Dialogs.confirm(shell(), "Paste Documents", "Import documents from clipboard?")) {
            return;
        }
        String json = text.strip();
        if (!json.startsWith("[") && json.lines().filter(line -> !line.isBlank()).count() > 1) {
            json = "[" + String.join(",", json.lines().filter(line -> !line.isBlank()).toList()) + "]";
        }
        insertText(json, null);
    }

    private void insertText(String text, InsertDocumentDialog dialog) {
        List<Document> documents = new ArrayList<>();
        try {
            DocumentJsonParser parser = new DocumentJsonParser();
            if (parser.isArray(text)) {
                for (DocumentField field : parser.parseArray(text, true)) {
                    if (field != null) {
                        documents.add(CommandBuilder.toDocument(field));
                    }
                }
            } else {
                documents.add(CommandBuilder.toDocument(parser.parseDocument(text, true)));
            }
        } catch (JsonParseException2 e) {
            Dialogs.showInfo(shell(), "JSON Parse Error", e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
            reopen(dialog, text, e.getMessage());
            return;
        }
        if (documents.isEmpty()) {
            return;
        }
        try {
            collection().insertMany(documents);
        } catch (RuntimeException e) {
            Logger.warn(e, "Inserting into {}.{} failed", tab.getDatabaseName(), tab.getCollectionName());
            Dialogs.showError(shell(), "Insert Failed", e.getMessage(), e);
            reopen(dialog, text, e.getMessage());
            return;
        }
        tab.refresh();
    }

    private static void reopen(InsertDocumentDialog dialog, String text, String message) {
        if (dialog != null) {
            dialog.setResult(text, message);
            dialog.open();
        }
    }

    /** The selected document as JSON in an editor; OK replaces the stored document with the text. */
    void edit() {
        List<Document> selected = selectedDocuments();
        if (selected.isEmpty()) {
            return;
        }
        Document original = selected.get(0);
        Object id = original.get("_id");
        if (id == null) {
            Dialogs.showInfo(shell(), "Document JSON Editor", "No document _id available.");
            return;
        }
        InsertDocumentDialog dialog = new InsertDocumentDialog(shell(), VALIDATOR, false) {
            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText("Document JSON Editor");
            }
        };
        dialog.setText(original.toJson(JSON));
        dialog.onSubmit(text -> {
            try {
                Document replacement = CommandBuilder.toDocument(new DocumentJsonParser().parseDocument(text, false));
                collection().replaceOne(Filters.eq("_id", id), replacement);
                tab.refresh();
            } catch (JsonParseException2 e) {
                reopen(dialog, text, e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
            } catch (RuntimeException e) {
                Dialogs.showError(shell(), "Update Failed", e.getMessage(), e);
                reopen(dialog, text, e.getMessage());
            }
        });
        dialog.open();
    }

    /** The update dialog, its query filled with the selected documents' _ids. */
    void update(boolean preselectSearch) {
        UpdateDocumentsDialog dialog = new UpdateDocumentsDialog(shell(), VALIDATOR, false, false, null);
        String selection = idFilter(selectedDocuments());
        dialog.setSelectionText(selection);
        dialog.setQueryText(preselectSearch || selection == null ? tab.getQueryText() : selection);
        if (dialog.open() != Window.OK) {
            return;
        }
        try {
            Document filter = JsonParsing.parseFilter(dialog.getQueryText());
            Document update = JsonParsing.parseUpdate(dialog.getUpdateText(), true);
            UpdateOptions options = new UpdateOptions().upsert(dialog.isUpsert())
                    .bypassDocumentValidation(dialog.isBypassValidation());
            // The documents are captured for the collection history before they change.
            t3.history.model.HistoryEntry entry = new t3.history.model.HistoryEntryBuilder().connection(tab.getConnection())
                    .database(tab.getDatabaseName()).collection(tab.getCollectionName())
                    .action(t3.capture.ActionType.Update).scope(t3.history.model.QueryScope.SomeQuery).filter(filter)
                    .update(update).multiUpdate(dialog.isMultiUpdate()).readOnly(false)
                    .bypassValidation(dialog.isBypassValidation()).upsert(dialog.isUpsert()).build();
            java.util.Optional<t3.history.model.HistorySnapshot> before =
                    t3.history.model.History.captureBefore(entry, java.util.Optional.empty()).join();
            UpdateResult result = dialog.isMultiUpdate() ? collection().updateMany(filter, update, options)
                    : collection().updateOne(filter, update, options);
            before.ifPresent(snapshot -> t3.history.model.History.recordAfter(entry, snapshot, result));
            Dialogs.showInfo(shell(), "Update Documents", result.getModifiedCount() + " document(s) updated.");
            tab.refresh();
        } catch (JsonParseException2 e) {
            Dialogs.showInfo(shell(), "JSON Parse Error", e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
        } catch (RuntimeException e) {
            Dialogs.showError(shell(), "Update Failed", e.getMessage(), e);
        }
    }

    /** Deletes the selected documents after asking. */
    void removeSelected() {
        List<Document> selected = selectedDocuments();
        if (selected.isEmpty()) {
            return;
        }
        if (!Dialogs.confirm(shell(), "Remove Documents", "Remove " + selected.size() + " document(s)?")) {
            return;
        }
        List<Object> ids = selected.stream().map(document -> document.get("_id")).toList();
        delete(Filters.in("_id", ids));
    }

    /** Deletes the documents matching a query the user enters (the tab's query or the selection). */
    void removeByQuery(boolean preselectSearch) {
        String selection = idFilter(selectedDocuments());
        String initial = preselectSearch || selection == null ? tab.getQueryText() : selection;
        InputDialog dialog = new InputDialog(shell(), "Remove Documents", "Remove the documents matching the query:",
                initial == null || initial.isBlank() ? "{}" : initial, null);
        if (dialog.open() != Window.OK) {
            return;
        }
        Document filter;
        try {
            filter = JsonParsing.parseFilter(dialog.getValue());
        } catch (JsonParseException2 e) {
            Dialogs.showInfo(shell(), "JSON Parse Error", e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
            return;
        }
        if (filter.isEmpty() && !Dialogs.confirmWithButton(shell(), "Remove Documents",
                "You have specified an empty query. This will remove all documents in your collection!", "Remove all documents")) {
            return;
        }
        delete(filter);
    }

    private void delete(org.bson.conversions.Bson filter) {
        try {
            // The documents are captured for the collection history before they are deleted.
            t3.capture.CaptureRequest request = new t3.capture.CaptureRequestBuilder().withConnection(tab.getConnection())
                    .withDatabaseName(tab.getDatabaseName()).withCollectionName(tab.getCollectionName())
                    .withActionType(t3.capture.ActionType.Delete).withMultiFlag(true).withReadOnly(false)
                    .withQuery(Document.parse(filter.toBsonDocument().toJson())).build();
            java.util.Optional<t3.capture.CaptureResult> before = (java.util.Optional<t3.capture.CaptureResult>)
                    t3.capture.DataCapture.startIfEnabled(request, java.util.Optional.empty()).join();
            DeleteResult result = collection().deleteMany(filter);
            before.ifPresent(captured -> t3.capture.DataCapture.onDeleteResult(request, captured, result));
            Logger.info("Removed {} documents from {}.{}", result.getDeletedCount(), tab.getDatabaseName(), tab.getCollectionName());
            tab.refresh();
        } catch (RuntimeException e) {
            Dialogs.showError(shell(), "Remove Failed", e.getMessage(), e);
        }
    }

    /** Opens the document the selected reference (DBRef, or an ObjectId in a chosen collection) points to. */
    void followReference() {
        FieldNode field = view.getSelectedField();
        if (field == null) {
            return;
        }
        Connection connection = tab.getConnection();
        Triple reference = new ReferenceResolver().resolve(field);
        if (reference.first != null) {
            String database = reference.second == null ? tab.getDatabaseName() : (String) reference.second;
            AppWindow.getInstance().openDocument(new DocumentLocation(connection, database, (String) reference.third, null),
                    reference.first);
            return;
        }
        if (field.getFieldType() == FieldType.OBJECT_ID) {
            FollowReferenceDialog dialog = new FollowReferenceDialog(shell(), connection, String.valueOf(field.getValue()),
                    tab.getDatabaseName(), tab.getCollectionName());
            if (dialog.open() == Window.OK) {
                AppWindow.getInstance().openDocument(
                        new DocumentLocation(connection, dialog.getDatabase(), dialog.getCollection(), null), field.getValue());
            }
        }
    }

    /** A filter on the _ids of the documents, or null when there are none. */
    private static String idFilter(List<Document> documents) {
        if (documents.isEmpty()) {
            return null;
        }
        List<Object> ids = documents.stream().map(document -> document.get("_id")).toList();
        Document filter = ids.size() == 1 ? new Document("_id", ids.get(0)) : new Document("_id", new Document("$in", ids));
        return filter.toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build());
    }
}
