/*
 * Lays out a one-column grid holding a flat tool bar above a content composite that takes all
 * spare space, then lets subclasses fill both. The constructor calls createToolItems before
 * createContent, so content code can rely on the tool items already existing. Both run from the
 * base constructor, before any subclass field initializers. Refreshing throws away every child of
 * the content composite and asks createContent for new ones, so subclasses must keep no widgets
 * across calls. The Copy item reads the first text control found in the content.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.ViewOptions;
import app.utils.connman.Connection;
import t3.utils.common.ViewContext;
import t3.utils.export.ExportEvent;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Base of a view showing documents under a tool bar: subclasses add their tool items and build the
 * content; {@link #refresh()} builds the content again. The view needs a licensed feature.
 */
public abstract class DocumentsViewBase extends Composite {

    protected final DocsViewConfig config;
    protected final ViewContext context;
    protected final Connection connection;
    protected final ViewOptions viewOptions;
    protected final Feature feature;
    protected final ToolBar toolBar;
    protected final List<ToolItem> toolItems = new ArrayList<>();
    protected ToolItem refreshItem;
    private final Composite content;

    protected DocumentsViewBase(Composite parent, DocsViewConfig config, ViewContext context, Connection connection,
                                ViewOptions viewOptions, Feature feature) {
        super(parent, SWT.NONE);
        // A null configuration or null view options is replaced with a default, so later code
        // never checks them for null; context, connection and feature stay as given and may be
        // null.
        this.config = config == null ? new DocsViewConfig(true) : config;
        this.context = context;
        this.connection = connection;
        this.viewOptions = viewOptions == null ? new ViewOptions() : viewOptions;
        this.feature = feature;
        setLayout(GridLayoutBuilder.builder().numColumns(1).margins(0, 0).spacing(0, 2).build());
        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        content = new Composite(this, SWT.NONE);
        content.setLayout(GridLayoutBuilder.builder().numColumns(1).margins(0, 0).build());
        content.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        createToolItems();
        createContent(content);
    }

    /** Adds the tool items; the base adds Copy when the configuration asks for it. */
    protected void createToolItems() {
        if (config.isCopyEnabled()) {
            ToolItem copy = new ToolItem(toolBar, SWT.PUSH);
            copy.setImage(IconRegistry.get(IconKey.Copy));
            copy.setToolTipText("Copy the shown documents");
            copy.addListener(SWT.Selection, e -> copyText());
            toolItems.add(copy);
        }
    }

    /** Builds the view's content in the given composite. */
    protected abstract void createContent(Composite parent);

    /** Called when an export of the view's documents finished. */
    public abstract void onExport(ExportEvent event);

    /** Builds the content again (e.g. reading the documents anew). */
    public void refresh() {
        // A null feature skips the licence check; when the prompt declines, the old content stays
        // and nothing is rebuilt.
        if (feature != null && !AppRuntime.promptForFeature(getShell(), feature)) {
            return;
        }
        for (Control child : content.getChildren()) {
            child.dispose();
        }
        createContent(content);
        // Lays out the whole subtree again, changed children included, so the new controls get
        // their sizes at once.
        content.layout(true, true);
    }

    public ViewContext getContext() {
        return context;
    }

    public Connection getConnection() {
        return connection;
    }

    private void copyText() {
        // Takes the first StyledText or Text in the content; when there is none, nothing is
        // copied.
        String text = findText(content);
        if (text == null) {
            return;
        }
        // The clipboard holds native resources, so it is disposed in the finally block even if
        // setting the contents fails.
        Clipboard clipboard = new Clipboard(getDisplay());
        try {
            clipboard.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
        } finally {
            clipboard.dispose();
        }
    }

    private static String findText(Control control) {
        // Searches depth first in child order and stops at the first text control, even one
        // holding empty text; a view with two editors copies only the first.
        if (control instanceof StyledText s) {
            return s.getText();
        }
        if (control instanceof Text t) {
            return t.getText();
        }
        if (control instanceof Composite c) {
            for (Control child : c.getChildren()) {
                String text = findText(child);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
