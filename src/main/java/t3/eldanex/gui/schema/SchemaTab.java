/*
 * Builds a tab whose toolbar shows the current scan options and starts scans, and whose tree and
 * explorer panel show the resulting SchemaAnalysis. analyze reads the documents chosen by scan on
 * a background thread, feeds them into a fresh SchemaAnalysis and passes it through runAsync to
 * show, which installs it as the tree input and the explorer's root. Tree selection is pushed to
 * the explorer, and the explorer's nodeSelected and commentChanged callbacks push back into the
 * tree. Instances come only from create, which also starts the first scan.
 */
package t3.eldanex.gui.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringJoiner;

import org.bson.Document;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;

import app.utils.NamedThread;
import app.utils.connman.Connection;
import schema.explorer.view.SchemaExplorerListener;
import schema.explorer.view.SchemaExplorerPanel;
import t3.eldanex.gui.schema.wizard.ScanWizard;
import t3.schema.model.SchemaAnalysis;
import t3.schema.model.SchemaField;
import t3.schema.model.SchemaNode;
import t3.schema.model.SchemaValue;
import t3.utils.gui.wizard.ThemedWizardDialog;
import t3.utils.swt.tabs.DocumentTab;

/**
 * The schema explorer tab of a collection: scans its documents (quick, full, first/last/random N), shows the fields
 * found with their types and shares as a tree, and the selected field or type in the explorer panel (charts,
 * statistics, comments).
 */
public class SchemaTab extends DocumentTab implements SchemaExplorerListener {

    private final String database;
    private final String collection;
    /**
     * Starts as a quick 200-document scan and is changed only by chooseScan after the wizard is
     * confirmed.
     */
    private final PageOptions scanOptions = new PageOptions();
    private final Label scanLabel;
    private final Label statusLabel;
    private final Button analyzeButton;
    private final TreeViewer tree;
    private SchemaExplorerPanel explorer;
    /**
     * The last successful result: null until a scan succeeds, and kept unchanged when a later scan
     * fails.
     */
    private SchemaAnalysis analysis;

    private SchemaTab(Composite parent, Connection connection, String database, String collection) {
        super(parent, SWT.NONE, connection);
        this.database = database;
        this.collection = collection;
        scanOptions.setScanMethod(ScanMethod.QUICK);
        scanOptions.setCount(200);
        setLayout(new GridLayout(1, false));

        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayout(new GridLayout(5, false));
        bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Label title = new Label(bar, SWT.NONE);
        title.setText("Schema of " + database + "." + collection);
        title.setFont(org.eclipse.jface.resource.JFaceResources.getFontRegistry().getBold(
                org.eclipse.jface.resource.JFaceResources.DEFAULT_FONT));
        scanLabel = new Label(bar, SWT.NONE);
        scanLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button options = new Button(bar, SWT.PUSH);
        options.setText("Scan options...");
        options.addListener(SWT.Selection, e -> chooseScan());
        analyzeButton = new Button(bar, SWT.PUSH);
        analyzeButton.setText("Analyze");
        analyzeButton.addListener(SWT.Selection, e -> analyze());
        statusLabel = new Label(bar, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        SashForm sash = new SashForm(this, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tree = new TreeViewer(sash, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        tree.getTree().setHeaderVisible(true);
        tree.setContentProvider(new SchemaContent());
        // Tree rows are either SchemaField or SchemaValue, so anything that is not a field is cast
        // to a value and labelled by its type name.
        column("Field", 200, node -> node instanceof SchemaField field ? field.getName() : ((SchemaValue) node).getTypeName());
        column("Types", 220, SchemaTab::typesText);
        column("Present", 80, SchemaTab::shareText);
        tree.addSelectionChangedListener(e -> {
            // explorer is assigned below; this listener only runs on later selection events, by
            // which time it is set.
            Object selected = ((IStructuredSelection) e.getSelection()).getFirstElement();
            if (selected instanceof SchemaNode node) {
                this.explorer.showItem(node);
            }
        });
        explorer = new SchemaExplorerPanel(sash, SWT.NONE, this);
        sash.setWeights(new int[] {35, 65});
        // Fills the scan label before the first scan so that it matches the QUICK default.
        showScanOptions();
    }

    /** A schema tab of the collection; the collection is scanned right away with a quick scan. */
    public static SchemaTab create(Composite parent, Connection connection, String database, String collection) {
        SchemaTab tab = new SchemaTab(parent, connection, database, collection);
        tab.initialize();
        tab.analyze();
        return tab;
    }

    private void column(String title, int width, java.util.function.Function<Object, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(tree, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply(element);
            }
        });
    }

    /**
     * For a field, lists each type with its share of the field, e.g. "string 75.0%, int 25.0%";
     * for a type row, gives its value count and share, e.g. "30 values, 25.0% of the field".
     */
    private static String typesText(Object node) {
        if (node instanceof SchemaField field) {
            StringJoiner types = new StringJoiner(", ");
            for (SchemaValue value : field.getValues()) {
                types.add(value.getTypeName() + " " + percent(value.getTypeProbability()));
            }
            return types.toString();
        }
        SchemaValue value = (SchemaValue) node;
        return value.getCount() + " values, " + percent(value.getTypeProbability()) + " of the field";
    }

    private static String shareText(Object node) {
        // Only field rows show a presence share; type rows leave the column blank.
        return node instanceof SchemaField field ? percent(field.getGlobalProbability()) : "";
    }

    private static String percent(double share) {
        // Rounds to two decimals: 0.12345 becomes 1234.5, rounds to 1235, then 12.35, giving
        // "12.35%".
        return Math.round(share * 10000) / 100.0 + "%";
    }

    private void showScanOptions() {
        // The switch covers every ScanMethod, so a new constant needs a label here and a case in
        // scan.
        String text = switch (scanOptions.getScanMethod()) {
            case QUICK -> "Quick scan (first 200 documents)";
            case FULL -> "Full scan (all documents)";
            case FIRST -> "First " + scanOptions.getCount() + " documents";
            case LAST -> "Last " + scanOptions.getCount() + " documents";
            case RANDOM -> scanOptions.getCount() + " random documents";
            case DO_NOT_SCAN -> "No scan";
        };
        scanLabel.setText(text);
        scanLabel.getParent().layout(true);
    }

    private void chooseScan() {
        // scanOptions is handed to the wizard; only on OK are the method and count copied back
        // from wizard.getScanOptions(), the label updated and a new scan started.
        ScanWizard wizard = new ScanWizard("Scan options", false, true, true, scanOptions);
        if (new ThemedWizardDialog(getShell(), wizard).open() == Window.OK) {
            scanOptions.setScanMethod(wizard.getScanOptions().getScanMethod());
            scanOptions.setCount(wizard.getScanOptions().getCount());
            showScanOptions();
            analyze();
        }
    }

    /** Scans the collection's documents as the scan options say, in the background, and shows the schema. */
    public void analyze() {
        Connection connection = getConnection();
        // No connection or DO_NOT_SCAN leaves the tab and the last result untouched, with the
        // button still enabled.
        if (connection == null || scanOptions.getScanMethod() == ScanMethod.DO_NOT_SCAN) {
            return;
        }
        // Stays disabled until show runs, so a second scan cannot be started from this button
        // while one is running.
        analyzeButton.setEnabled(false);
        statusLabel.setText("Scanning...");
        statusLabel.getParent().layout(true);
        // Method and count are read now, on the calling thread, so the worker uses the options as
        // they stood when the scan began.
        ScanMethod method = scanOptions.getScanMethod();
        int count = scanOptions.getCount();
        new NamedThread(() -> {
            // A fresh analysis for each scan; the one shown is replaced only when this scan
            // succeeds.
            SchemaAnalysis result = new SchemaAnalysis(collection);
            String error = null;
            try {
                MongoCollection<Document> documents = connection.getDatabase(database).getCollection(collection);
                for (Document document : scan(documents, method, count)) {
                    result.add(document);
                }
            } catch (RuntimeException e) {
                Logger.error(e, "Schema scan of {}.{} failed", database, collection);
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String failure = error;
            // show touches widgets, so it is handed to runAsync rather than called on this
            // background thread; there the partial result of a failed scan is dropped.
            runAsync(() -> show(result, failure));
        }, "Schema scan " + collection).start();
    }

    /** The documents a scan reads. */
    static Iterable<Document> scan(MongoCollection<Document> documents, ScanMethod method, int count) {
        return switch (method) {
            case QUICK -> documents.find().limit(200);
            case FULL -> documents.find();
            case FIRST -> documents.find().limit(count);
            case LAST -> {
                long total = documents.countDocuments();
                // Counts first, then skips all but the last count documents. With 1000 documents
                // and a count of 200 it skips 800; with 50 documents it skips max(0, -150) = 0 and
                // returns all 50.
                yield documents.find().skip((int) Math.max(0, total - count)).limit(count);
            }
            case RANDOM -> sample(documents, count);
            case DO_NOT_SCAN -> List.of();
        };
    }

    /** count documents picked at random (each at most once), in collection order. */
    private static List<Document> sample(MongoCollection<Document> documents, int count) {
        // Reservoir sampling: the first count documents fill the list, then the n-th document
        // replaces a random slot with probability count/n. For example, with count 3 the 10th
        // document draws a slot from 0 to 9 and is kept only for 0, 1 or 2, a 3/10 chance. A count
        // of zero or less keeps nothing.
        List<Document> picked = new ArrayList<>();
        Random random = new Random();
        long seen = 0;
        for (Document document : documents.find()) {
            seen++;
            if (picked.size() < count) {
                picked.add(document);
            } else {
                // Uniform slot from 0 to seen-1; seen is a long, so very large collections cannot
                // overflow it.
                long slot = (long) (random.nextDouble() * seen);
                if (slot < count) {
                    picked.set((int) slot, document);
                }
            }
        }
        return picked;
    }

    private void show(SchemaAnalysis result, String error) {
        analyzeButton.setEnabled(true);
        // On failure the previous tree, explorer content and analysis stay as they were.
        if (error != null) {
            statusLabel.setText("Scan failed: " + error);
        } else {
            statusLabel.setText(result.getDocumentCount() + " documents scanned");
            analysis = result;
            tree.setInput(result);
            tree.expandToLevel(2);
            explorer.setRootItem(result);
        }
        statusLabel.getParent().layout(true);
    }

    public SchemaAnalysis getAnalysis() {
        return analysis;
    }

    @Override
    public void nodeSelected(SchemaNode node) {
        // Skips the call when the node is already selected, so no needless selection-changed event
        // goes back to the explorer.
        if (!node.equals(((IStructuredSelection) tree.getSelection()).getFirstElement())) {
            tree.setSelection(new StructuredSelection(node), true);
        }
    }

    @Override
    public void commentChanged(SchemaNode node) {
        tree.update(node, null);
    }

    /** Fields below their parent type, types below their field; the root's document type is skipped. */
    private static final class SchemaContent implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object input) {
            List<SchemaNode> top = new ArrayList<>();
            // root's own types are flattened away, so the top rows are the document's fields
            // themselves.
            for (SchemaValue value : ((SchemaAnalysis) input).root.getValues()) {
                top.addAll(value.getFields());
            }
            return top.toArray();
        }

        @Override
        public Object[] getChildren(Object element) {
            return ((SchemaNode) element).getChildren().toArray();
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof SchemaValue value) {
                return value.getField();
            }
            SchemaField field = (SchemaField) element;
            // Top-level fields belong to the root's types, which are not shown, so they report no
            // parent; deeper fields report the type that contains them.
            return field.getParentValue() == null || field.getParent().isRoot() ? null : field.getParentValue();
        }

        @Override
        public boolean hasChildren(Object element) {
            return !((SchemaNode) element).getChildren().isEmpty();
        }
    }
}
