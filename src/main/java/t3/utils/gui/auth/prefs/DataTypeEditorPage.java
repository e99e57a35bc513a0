/*
 * Shows one table row per entry of types, with a "Sample" cell coloured from the ViewConfig being
 * edited. All edits go to current, which loadSettings builds from the loader's value or, when that
 * is null, from defaults. save and getCurrentConfig hand out new ViewConfig objects built from
 * current. Colours change through the colour dialog, the Default and Restore buttons, and links
 * that take another page's colours, and each path ends in showColors. SWT Colors are cached per
 * RGB and disposed together with the table.
 */
package t3.utils.gui.auth.prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import app.utils.document.Describable;
import t3.utils.gui.dialogs.settings.pages.colors.CategoryLink;
import t3.utils.gui.dialogs.settings.pages.colors.ViewConfig;
import t3.utils.gui.preferences.BasePage;

/**
 * A colours page of the preferences (Table View, Tree View, JSON View): the colour of each data
 * type, changed with a colour chooser, reset to the defaults, or copied from another colours page.
 */
public class DataTypeEditorPage extends BasePage {

    private final String categoryName;
    private final ViewConfig defaults;
    /**
     * Elements must be enum constants: each row stores the constant's name() as the key into
     * ViewConfig.
     */
    private final List<?> types;
    private final Supplier<ViewConfig> loader;
    private final Consumer<ViewConfig> saver;
    private final boolean linkable;
    /**
     * One Color per distinct RGB, so redrawing never allocates a new Color for a value already
     * seen.
     */
    private final Map<RGB, Color> colorCache = new HashMap<>();

    /**
     * Never null: setCategoryLinks replaces null with an empty list.
     */
    private List<CategoryLink> categoryLinks = new ArrayList<>();
    /**
     * Null until loadSettings runs; getCurrentConfig covers that case by reading the loader.
     */
    private ViewConfig current;
    private Table table;
    private Composite linksArea;

    /**
     * @param linkable whether the page offers to copy the colours of the pages given by
     *         {@link #setCategoryLinks(List)}
     */
    public DataTypeEditorPage(Composite parent, String categoryName, ViewConfig defaults, List<?> types,
            Supplier<ViewConfig> loader, Consumer<ViewConfig> saver, boolean linkable) {
        super(parent);
        this.categoryName = categoryName;
        this.defaults = defaults;
        this.types = types;
        this.loader = loader;
        this.saver = saver;
        this.linkable = linkable;
    }

    public void setCategoryLinks(List<CategoryLink> links) {
        // Safe before the page is built, because showLinks returns early until linksArea exists
        // and createControl calls it again.
        this.categoryLinks = links == null ? new ArrayList<>() : links;
        showLinks();
    }

    /** The colours as edited on this page (the stored ones until the page was opened). */
    public ViewConfig getCurrentConfig() {
        // Before the page is opened, current is null, so the stored colours, or the defaults when
        // none are stored, are returned.
        if (current != null) {
            return new ViewConfig(current);
        }
        ViewConfig stored = loader.get();
        return new ViewConfig(stored != null ? stored : defaults);
    }

    @Override
    protected void createControl(Composite parent) {
        createContentArea(parent, 2);
        Label intro = new Label(contentArea, SWT.WRAP);
        intro.setText("Colours of the data types in the " + categoryName + ". Double-click a type to change its colour.");
        intro.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        table = new Table(contentArea, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        table.setHeaderVisible(true);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableData.heightHint = 280;
        table.setLayoutData(tableData);
        TableColumn typeColumn = new TableColumn(table, SWT.NONE);
        typeColumn.setText("Type");
        typeColumn.setWidth(220);
        TableColumn sampleColumn = new TableColumn(table, SWT.NONE);
        sampleColumn.setText("Sample");
        sampleColumn.setWidth(160);
        for (Object type : types) {
            // Describable types show their description; others fall back to String.valueOf.
            String label = type instanceof Describable d ? d.getDescription() : String.valueOf(type);
            addSearchable(() -> {
                TableItem item = new TableItem(table, SWT.NONE);
                // The enum name is the key every colour lookup and update uses; a non-enum element
                // fails this cast.
                item.setData(((Enum<?>) type).name());
                item.setText(0, label);
                item.setText(1, "Sample " + label);
                return new Pair<>(label, table);
            });
        }
        // DefaultSelection covers a double-click or Enter on a row.
        table.addListener(SWT.DefaultSelection, e -> chooseColor());
        // Colors hold native resources, so the cached ones are released when the table goes.
        table.addDisposeListener(e -> colorCache.values().forEach(Color::dispose));

        Composite buttons = new Composite(contentArea, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        button(buttons, "Change...", this::chooseColor);
        button(buttons, "Default", () -> {
            String type = selectedType();
            if (type != null) {
                // Resets only the selected type to its default colour; with no selection nothing
                // changes.
                current.setColor(type, defaults.getColor(type));
                showColors();
            }
        });
        button(buttons, "Restore all defaults", () -> {
            // Replaces every colour, but nothing is stored until save.
            current = new ViewConfig(defaults);
            showColors();
        });

        linksArea = new Composite(contentArea, SWT.NONE);
        GridLayout linksLayout = new GridLayout(1, false);
        linksLayout.marginWidth = 0;
        linksArea.setLayout(linksLayout);
        linksArea.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        showLinks();
        finishContentArea();
        loadSettings();
    }

    private static void button(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, e -> action.run());
    }

    private void showLinks() {
        // Skips pages that aren't linkable, pages not yet created, and disposed pages.
        if (!linkable || linksArea == null || linksArea.isDisposed()) {
            return;
        }
        // Old links are disposed first, so repeated setCategoryLinks calls don't stack duplicates.
        for (Control child : linksArea.getChildren()) {
            child.dispose();
        }
        for (CategoryLink link : categoryLinks) {
            Link widget = new Link(linksArea, SWT.NONE);
            widget.setText("<a>Use the colours of the " + link.name() + "</a>");
            widget.addListener(SWT.Selection, e -> {
                // The other page's config is fetched when the link is clicked, not when the link
                // was built.
                current = new ViewConfig(link.config().get());
                showColors();
            });
        }
        updateContentArea();
    }

    private String selectedType() {
        int index = table.getSelectionIndex();
        // The item data is the enum name set when the row was created.
        return index < 0 ? null : (String) table.getItem(index).getData();
    }

    private void chooseColor() {
        String type = selectedType();
        if (type == null) {
            return;
        }
        ColorDialog dialog = new ColorDialog(table.getShell());
        dialog.setText("Colour of " + table.getItem(table.getSelectionIndex()).getText(0));
        // A type without a colour leaves the dialog at its own initial colour.
        RGB color = current.getColor(type);
        if (color != null) {
            dialog.setRGB(color);
        }
        // open returns null on cancel, which leaves the colour unchanged.
        RGB chosen = dialog.open();
        if (chosen != null) {
            current.setColor(type, chosen);
            showColors();
        }
    }

    private void showColors() {
        for (TableItem item : table.getItems()) {
            RGB rgb = current.getColor((String) item.getData());
            // A null RGB restores the default foreground. Two types with the same RGB share one
            // cached Color.
            item.setForeground(1, rgb == null ? null : colorCache.computeIfAbsent(rgb, c -> new Color(table.getDisplay(), c)));
        }
    }

    @Override
    protected void save() {
        saver.accept(new ViewConfig(current));
    }

    @Override
    protected void loadSettings() {
        ViewConfig stored = loader.get();
        // With nothing stored, editing starts from the defaults.
        current = new ViewConfig(stored != null ? stored : defaults);
        showColors();
    }
}
