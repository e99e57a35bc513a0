/*
 * Shows a preview of a saved query beneath a list. A StackLayout flips between a placeholder panel
 * with an info icon and a prompt naming the query type, and a content panel holding connection
 * details, a separator and a JSON text editor. showPreview routes null nodes and folders to the
 * placeholder; other nodes go to showNodeDetails, which fills the connection block and editor and
 * brings the content panel to the front.
 */
package t3.eldanex.gui.bookmark;

import com.google.common.base.Strings;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.ObjectType;
import app.eldanex.gui.StyledLabels;
import app.eldanex.gui.TooltipOwner;
import t3.eldanex.gui.queries.QueryNode;
import sharing.QueryResource;
import app.utils.QueryTypeLabels;
import t3.utils.bookmarks.QueryTabType;
import app.utils.connman.ConnectionManager;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import utils.collectionview.CollectionTypeId;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class PreviewPanel {

	private final Composite container;
	private final StackLayout stackLayout;
	/**
	 * Derived from source in the constructor and inserted into the placeholder prompt.
	 */
	private final QueryTypeLabels queryType;
	private Composite emptyPanel;
	private Label emptyLabel;

	private Composite contentPanel;
	private TooltipOwner connectionInfo;
	private Label separator;
	private JsonTextEditor editor;

	/**
	 * May be null; it decides the placeholder's query type and whether its message is vertically
	 * centred.
	 */
	private final Object source;

	public PreviewPanel(Composite parent, int style) {
		this(parent, null, style);
	}

	public PreviewPanel(Composite parent) {
		this(parent, null);
	}

	public PreviewPanel(Composite parent, Object source) {
		this(parent, source, SWT.NONE);
	}

	public PreviewPanel(Composite parent, Object source, int style) {
		this.source = source;
		this.container = new Composite(parent, style);
		this.container.setLayout(GridLayoutBuilder.builder().build());
		this.container.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

		stackLayout = new StackLayout();
		// Replaces the grid layout set just above; the stack layout is what actually governs the
		// container.
		container.setLayout(stackLayout);

		this.queryType = QueryTabType.getQueryType(source);

		// The content panel is built before the empty panel because createEmptyPanel ends by
		// showing the placeholder.
		createInfoPanel(container);

		createEmptyPanel(container);
	}

	private void createInfoPanel(Composite parent) {
		contentPanel = new Composite(parent, SWT.NONE);
		contentPanel.setLayoutData(GridDataBuilder.builder().build());
		contentPanel.setLayout(GridLayoutBuilder.builder().margins(2,2).build());

		// The connection block starts without server, label or name; showNodeDetails fills or
		// hides it per node.
		connectionInfo = TooltipOwner.create(contentPanel, null, null, null, ObjectType.COLLECTION, Optional.empty());
        GridLayout layout = ((GridLayout) connectionInfo.getLayout());
        layout.marginRight = 2;
        layout.marginLeft = 2;
        layout.marginTop = 2;

        separator = SwtUtils.createSeparator(contentPanel);

        editor = new JsonTextEditor(contentPanel, SWT.NONE, EditorLanguage.JAVA_JSON, 5);
        editor.setLayoutData(GridDataBuilder.builder().hint(100,100).grab(true, true).build());
	}

	public void setLanguage(EditorLanguage language) {
		// No-op while there is no editor, and the language is only reset when it actually differs.
		if (editor == null) {
			return;
		}
		if (editor.getLanguage() !=  language) {
			editor.setLanguage(language);
		}
	}

	private void createEmptyPanel(Composite parent) {
		this.emptyPanel = new Composite(parent, SWT.NONE);
		this.emptyPanel.setLayout(GridLayoutBuilder.builder().build());

		// For a non-null source other than a BookmarkView, the top filler takes no vertical space,
		// so the message sits at the top instead of being centred between two growing fillers.
		boolean bcInfo = source != null && !(source instanceof BookmarkView);

		Label filler = new Label(emptyPanel, SWT.NONE);
		filler.setLayoutData(GridDataBuilder.builder().grab(true, !bcInfo).build());

		Label infoLabel = new Label(emptyPanel, SWT.NONE);
		infoLabel.setImage(IconRegistry.get(IconKey.Info));
		infoLabel.setLayoutData(GridDataBuilder.builder().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());

		this.emptyLabel = new Label(emptyPanel, SWT.WRAP);
		this.emptyLabel.setLayoutData(GridDataBuilder.builder().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
		this.emptyLabel.setAlignment(SWT.CENTER);

		filler = new Label(emptyPanel, SWT.NONE);
		filler.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

		// The placeholder is on top from construction until a query is previewed.
		showPlaceholder();
	}

	public void showPlaceholder() {
		if (emptyLabel == null) {
			return;
		}
		String text = String.format("To see a preview, please select a %s from the list above.", queryType);
		emptyLabel.setText(text);
		showEmptyPanel(true);
	}

	/**
	 * The top control is switched even when the container is disposed; only the relayout is
	 * skipped.
	 */
	private void showEmptyPanel(boolean visible) {
		if (visible) {
			stackLayout.topControl = emptyPanel;
		} else {
			stackLayout.topControl = contentPanel;
		}
		if (SwtUtils.isDisposed(container)) {
			return;
		}
		container.layout(true);
	}

	private void showNodeDetails(QueryNode node) {
		if (editor == null || node == null) {
			return;
		}
		String queryText;
		// Collection queries show their JSON; other nodes show toString, with null replaced by an
		// empty string.
		if (node instanceof CollectionTypeId) {
			queryText = Strings.nullToEmpty(((CollectionTypeId)node).getJson());
		} else {
			queryText = Strings.nullToEmpty(node.toString());
		}
		// Updates are batched inside runWithoutRedraw so the toggles and text change appear at
		// once.
		SwtUtils.runWithoutRedraw(editor, () -> {
			// A relayout is needed only when the connection block changes visibility, since
			// exclude alters the grid's space allocation.
			boolean needsLayout = false;
			if (node.getConnectionRef() != null) {
				if (!connectionInfo.getVisible()) {
					needsLayout = true;
				}
				connectionInfo.setVisible( true);
				((GridData) connectionInfo.getLayoutData()).exclude = false;
				separator.setVisible( true);
				((GridData) connectionInfo.getLayoutData()).exclude = false;

				// A missing connection still shows the block, labelled "Connection not available"
				// with no server.
				QueryResource resource = ConnectionManager.getInstance().findResource(node.getConnectionRef().getConnectionId());
				if (resource == null) {
					connectionInfo.setServer(null);
					connectionInfo.setLabel("Connection not available", 44);
					connectionInfo.setConnectionName(null);

				} else {
					String displayTitle = resource.getDetails().getDisplayTitle();
					// The server is the part between the last "] " and the last " @ "
					int colonPos = displayTitle.lastIndexOf("] ");
					int atPos = displayTitle.lastIndexOf(" @ ");
					// Example: "[A] srv1 @ B" gives colonPos 2 and atPos 8, so the server is
					// substring(4, 8) = "srv1"; without "] " it starts at 0, and without " @ " no
					// server is set.
					if (atPos != -1) {
						connectionInfo.setServer(displayTitle.substring(colonPos == -1 ? 0 : colonPos+2, atPos));
					} else {
						connectionInfo.setServer(null);
					}
					connectionInfo.setLabel(resource.getName(), 44);
					connectionInfo.setConnectionName(resource.getName());
				}

				QueryResource target = ConnectionManager.getInstance().findResource(node.getConnectionRef().getConnectionId());
				// Database and collection come from the node's reference even when the connection
				// itself was not found.
				connectionInfo.setDatabase(node.getConnectionRef().getDatabaseName());
				connectionInfo.setDatabaseDetail(StyledLabels.databaseDetail(target, node.getConnectionRef().getDatabaseName()));
				connectionInfo.setCollection(node.getConnectionRef().getCollectionName());
				connectionInfo.setCollectionDetail(StyledLabels.collectionDetail(target, node.getConnectionRef().getDatabaseName(), node.getConnectionRef().getCollectionName()));

				connectionInfo.layout(true, true);

			} else {
				if (connectionInfo.getVisible()) {
					needsLayout = true;
				}
				connectionInfo.setVisible(false);
				((GridData)connectionInfo.getLayoutData()).exclude = true;
				separator.setVisible( false);
				((GridData) connectionInfo.getLayoutData()).exclude = true;
			}
			editor.setText( queryText);
			// Loading preview text this way is not counted as a user edit.
			editor.setDirty(false);
			showEmptyPanel(false);
			if (needsLayout) {
				contentPanel.layout(true, true);
			}
		});
	}

	public void showPreview(QueryNode node) {
		// Null nodes and folders have nothing to preview, so the prompt is shown instead.
		if (node == null || node.isFolder()) {
			showPlaceholder();
			return;
		}
		showNodeDetails(node);
	}

	public JsonTextEditor getEditor() {
		return editor;
	}

	public Label getEmptyLabel() { return emptyLabel; }

}
