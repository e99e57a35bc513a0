/*
 * A group page that shows a wrapping description and one link per child node; clicking a link
 * passes that node to the selectNode callback. createControl builds the controls and calls
 * showLinks once. The second constructor hands showLinks to the caller as a Runnable, so the links
 * can be rebuilt whenever the shared children list has changed.
 */
package t3.utils.gui.settings.tree;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.utils.gui.preferences.BasePage;

/**
 * The page of a group node of the preferences tree: a description of the group and a link to
 * each of its pages; following a link selects that page's node.
 */
public class SettingsPanel extends BasePage {

    private final String description;
    private final Consumer<SettingsNode> selectNode;
    private final List<SettingsNode> children;
    /**
     * Null until createControl runs; showLinks checks it, so a refresh that comes before creation
     * or after disposal does nothing.
     */
    private Composite linksArea;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public SettingsPanel(Composite parent, String description, Consumer selectNode, List<SettingsNode> children) {
        super(parent);
        this.description = description;
        this.selectNode = selectNode;
        // The list is kept by reference, so each later showLinks lists whatever nodes it holds at
        // that moment.
        this.children = children;
    }

    /**
     * @param addRefreshListener receives a job that lists the pages again, run when the licence
     *         state (and with it the pages of the group) changed
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SettingsPanel(Composite parent, String description, Consumer selectNode, List<SettingsNode> children,
            Consumer addRefreshListener) {
        this(parent, description, selectNode, children);
        // The method reference is passed as a Runnable, and each run disposes the links and builds
        // them again.
        addRefreshListener.accept((Runnable) this::showLinks);
    }

    @Override
    protected void createControl(Composite parent) {
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 25;
        layout.verticalSpacing = 12;
        createContentArea(parent, layout);
        // The supplier creates the description label and returns it paired with its text, so the
        // page's search can match the description.
        addSearchable(() -> {
            Label label = new Label(contentArea, SWT.WRAP);
            label.setText(description);
            GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            // The width hint makes the wrapping label break its text at about 500 pixels instead
            // of asking for one long line.
            data.widthHint = 500;
            label.setLayoutData(data);
            return new Pair<>(description, label);
        });
        linksArea = new Composite(contentArea, SWT.NONE);
        GridLayout linksLayout = new GridLayout(1, false);
        linksLayout.marginWidth = 0;
        linksArea.setLayout(linksLayout);
        linksArea.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        showLinks();
        finishContentArea();
    }

    private void showLinks() {
        if (linksArea == null || linksArea.isDisposed()) {
            return;
        }
        // The old links are disposed first, so repeated refreshes never stack duplicate links.
        for (Control child : linksArea.getChildren()) {
            child.dispose();
        }
        for (SettingsNode child : children) {
            Link link = new Link(linksArea, SWT.NONE);
            link.setText("<a>" + child.getName() + "</a>");
            // Each listener captures its own node, so every link selects the page it names.
            link.addListener(SWT.Selection, event -> selectNode.accept(child));
        }
        // The number of links can change between runs, so the content area is updated after they
        // are rebuilt.
        updateContentArea();
    }
}
