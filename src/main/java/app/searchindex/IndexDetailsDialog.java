package app.searchindex;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.search.index.SearchIndexStatus;
import app.search.index.model.SearchIndexInfo;
import app.search.index.model.StatusMessage;
import app.utils.Localizer;
import t3.utils.gui.dialogs.SizedTrayDialog;
import t3.utils.gui.dialogs.prefs.MessageSeverity;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/// Read-only details dialog for a single search index.
///
/// Stacks four regions vertically inside the dialog body:
///
/// 1. **Summary** — 2-column (label / value) rows for Name, Status, Queryable, and Type, themed via
///    [IndexStatusColor] for the Status row.
/// 2. **Issue banner** (only when [#describeProblems] returns a message) — a [Text] in multi-line read-only
///    mode. The server's field entries are de-duplicated by their text and shown as `path: text` lines; the
///    tooltip lists all of them. When the server reports none for a failed, stale or missing index, a generic
///    "something went wrong" line is shown so the user still gets a prompt.
/// 3. **Per-host status table** — a [TableViewer] bound to a list of [IndexDescriptor] records, one row per host,
///    columns: Host / Status / Queryable / Main index / Staged index. Without host details a short note is shown
///    instead.
/// 4. **Full document** — a [JsonViewPanel] with a check box that switches between the full server document and
///    the latest definition.
public final class IndexDetailsDialog extends SizedTrayDialog {

	private static final String TITLE_PREFIX = "Search Index Details – ";
	private static final String NO_HOST_STATUS_MESSAGE = "Per-host status not reported by the server.";
	private static final String FULL_DOCUMENT_LABEL = "Full server document";
	/**
	 * Package-private so the banner text can be compared outside this class. Shown only when the
	 * server sent no field entries.
	 */
	static final String GENERIC_FAILURE_MESSAGE =
			"Something went wrong, but the server did not report a reason. Check "
			+ "the status of this index in your MongoDB deployment for more information.";

	/// Cap on how many host rows the table shows at once. Clusters with fewer hosts render fully without
	/// scrolling; clusters with more get a small internal scrollbar instead of growing the dialog indefinitely.
	private static final int MAX_VISIBLE_HOSTS = 5;

	/// Vertical pixels per table row.
	/// Used to size the host-table region; the column-header height is added on top.
	private static final int ROW_HEIGHT = 24;

	/// Statuses that get the generic fallback banner when the server reported no field entries.
	private static final Set<SearchIndexStatus> STATUSES_WITH_REASON =
			Set.of(SearchIndexStatus.FAILED, SearchIndexStatus.STALE, SearchIndexStatus.DOES_NOT_EXIST);

	/// Statuses whose banner uses the hard `ERROR` severity; every other status renders with the softer
	/// `WARNING` severity.
	private static final Set<SearchIndexStatus> ERROR_STATUSES = Set.of(
			SearchIndexStatus.FAILED,
			SearchIndexStatus.DOES_NOT_EXIST);

	private final SearchIndexInfo index;

	private JsonViewPanel documentView;

	public IndexDetailsDialog(Shell parent, SearchIndexInfo index) {
		super(parent);
		this.index = index;
		setWindowTitle(TITLE_PREFIX + Localizer.localize(index.getName()));
		setDialogSize(900, 700);
		// The minimum size is scaled to the screen through SwtUtils, so it stays usable at high
		// DPI.
		setMinimumSize2(SwtUtils.scaleX(640), SwtUtils.scaleY(480));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		var area = (Composite) super.createDialogArea(parent);

		var content = new Composite(area, SWT.NONE);
		content.setLayout(GridLayoutBuilder.create()
				.spacing(8, 8)
				.margins(0, 10)
				.build());
		content.setLayoutData(GridDataBuilder.create().grab(true, true).build());

		addSummarySection(content);
		// Sections stack in the order they are added. The banner sits between the summary and the
		// host table and is left out entirely when there is nothing to report.
		var problems = describeProblems(index);
		if (problems != null) {
			addWarningBanner(content, problems);
		}
		addHostTable(content);
		addFullDocumentSection(content);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close is the only button and the default one, so Enter closes the dialog.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// JFace's Dialog.buttonPressed reacts only to the OK and Cancel ids, so Close has to be
		// handled here.
		if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
		}
		else {
			super.buttonPressed(buttonId);
		}
	}

	/// Builds the four-row summary table at the top of the dialog.
	///
	/// A 2-column [GridLayout] keeps labels and values aligned across rows regardless of value length;
	/// the layout is owned by its own [Composite] so the outer [GridLayout] can grab/fill horizontally.
	private void addSummarySection(Composite parent) {
		var summary = new Composite(parent, SWT.NONE);
		summary.setLayout(GridLayoutBuilder.create()
				.columns(2)
				.margins(12, 4)
				.build());
		summary.setLayoutData(GridDataBuilder.create().grab(true, false).build());

		addRow(summary, "Name", Localizer.localize(index.getName()));

		// The text comes from getStatusName, while the colour is picked from
		// getStatus. A status with no colour bucket keeps the default foreground.
		var status = addRow(summary, "Status", index.getStatusName());
		IndexStatusColor.fromStatus(index.getStatus())
				.ifPresent(color -> status.setForeground(color.getColor()));

		addRow(summary, "Queryable", index.isQueryable() ? "Yes" : "No");
		addRow(summary, "Type", Localizer.localize(index.getIndexType()));
	}

	/// Renders one two-column row and returns the value [Label] so callers can further style it (e.g. status
	/// foreground) without re-querying the tree.
	private Label addRow(Composite parent, String label, String value) {
		var labelWidget = new Label(parent, SWT.NONE);
		labelWidget.setText(label + ":");
		var valueWidget = new Label(parent, SWT.NONE);
		// SWT labels treat "&" as a mnemonic marker, so it is doubled to show literally. For
		// example, "a&b" becomes "a&&b" and displays as "a&b". The value must not be null.
		valueWidget.setText(value.replace("&", "&&"));
		valueWidget.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		return valueWidget;
	}

	/// Returns the human-facing top-level error for an index, or `null` when no banner should be shown.
	///
	/// When the server populated `latestFields`, the entries are de-duped by their `text` (first occurrence
	/// kept, order preserved) and joined as `path: text` lines with "\n". For statuses in
	/// [#STATUSES_WITH_REASON] whose `latestFields` is empty, returns [#GENERIC_FAILURE_MESSAGE] so the banner
	/// still renders. Other statuses without any reason return `null`, keeping healthy indexes banner-free.
	static String describeProblems(SearchIndexInfo info) {
		var fields = info.getLatestFields();
		// Entries are de-duplicated by text, keeping the first path. For example, (a, "x"), (b,
		// "x"), (c, "y") gives "a: x\nc: y", while the tooltip still lists all three.
		if (!fields.isEmpty()) {
			var deduped = new LinkedHashMap<String, StatusMessage>();
			fields.forEach(v -> deduped.putIfAbsent(v.getText(), v));
			return joinLines(deduped.values());
		}
		// Returning null means no banner at all, which is what READY, BUILDING and similar
		// statuses get when no entries exist.
		return STATUSES_WITH_REASON.contains(info.getStatus()) ? GENERIC_FAILURE_MESSAGE : null;
	}

	/// Returns all field entries, duplicates included, as `path: text` lines; empty when there are none.
	///
	/// Used as the banner's tooltip text.
	static String describeHostErrors(SearchIndexInfo info) {
		// Same order as the server sent them, with nothing de-duplicated, so the tooltip can show
		// what the banner text folded away.
		return joinLines(info.getLatestFields());
	}

	private static String joinLines(Collection<StatusMessage> fields) {
		return fields.stream()
				.map(f -> f.getKey() + ": " + f.getText())
				.collect(Collectors.joining("\n"));
	}

	/// Renders the banner that calls the user's attention to whatever's actually wrong with the index
	/// ([#describeProblems] guarantees a non-null message here).
	///
	/// Read-only text in the severity's colours, with the severity's icon beside it.
	private void addWarningBanner(Composite parent, String message) {
		// STALE gets its generic banner but only WARNING severity. Field entries on any status
		// outside ERROR_STATUSES also render as WARNING.
		var severity = ERROR_STATUSES.contains(index.getStatus())
				? MessageSeverity.ERROR
				: MessageSeverity.WARNING;
		var banner = new Composite(parent, SWT.NONE);
		banner.setLayout(GridLayoutBuilder.create()
				.columns(2)
				.spacing(8, 8)
				.margins(8, 0)
				.build());
		banner.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		// SWT child controls do not take on the parent's background by default, so the icon and
		// the text are coloured as well.
		banner.setBackground(severity.getBackgroundColor());
		var icon = new Label(banner, SWT.NONE);
		icon.setImage(IconRegistry.get(severity.getIcon()));
		icon.setBackground(severity.getBackgroundColor());
		icon.setLayoutData(GridDataBuilder
				.create()
				.span(1, 1)
				.build());
		var bannerText = new Text(banner, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
		bannerText.setText(message);
		bannerText.setBackground(severity.getBackgroundColor());
		bannerText.setForeground(severity.getTextColor());
		// The generic fallback message has no entries behind it, so in that case there is no
		// tooltip.
		if (!index.getLatestFields().isEmpty()) {
			bannerText.setToolTipText(describeHostErrors(index));
		}
		// The small width hint plus horizontal grab lets wrapped text fill the width it is given
		// instead of asking for its full single-line width.
		bannerText.setLayoutData(GridDataBuilder.create().grab(true, false).size(100, -1).build());
	}

	/// Renders a [Table] with one row per host, or a short note when the server reported no host details.
	///
	/// Columns: Host / Status / Queryable / Main index / Staged index. Rows are produced from
	/// [SearchIndexInfo#getDetailsList()] via [IndexDescriptor#of], so a one-node replica set renders one row and a
	/// multi-shard cluster renders many. The table is created through [WidgetFactory2#tableFactory] and wrapped in a
	/// [TableViewer] with an [org.eclipse.jface.viewers.ArrayContentProvider]; each column gets a
	/// [TextColumnLabelProvider] for its [TableColumnSpec].
	private void addHostTable(Composite parent) {
		// One row per details entry. With no entries, only the note is shown and no table is
		// built.
		var rows = index.getDetailsList().stream().map(IndexDescriptor::of).toList();
		if (rows.isEmpty()) {
			var fallback = new Label(parent, SWT.WRAP);
			fallback.setText(NO_HOST_STATUS_MESSAGE);
			fallback.setLayoutData(GridDataBuilder.create().grab(true, false).size(100, -1).build());
			return;
		}

		var tableHolder = new Composite(parent, SWT.NONE);
		var columnLayout = new TableColumnLayout();
		// A TableColumnLayout needs the table to be the only child of its composite, which is why
		// the table gets its own holder.
		tableHolder.setLayout(columnLayout);
		// Size the table to show at most MAX_VISIBLE_HOSTS rows; clusters with more hosts scroll internally.
		int visibleRows = Math.min(rows.size(), MAX_VISIBLE_HOSTS);
		// For example, 3 hosts give 3*24+24 = 96 pixels, and 8 hosts are capped at 5*24+24 = 144
		// pixels. The heights are not DPI-scaled.
		int tableHeight = visibleRows * ROW_HEIGHT + ROW_HEIGHT; // + header row
		tableHolder.setLayoutData(GridDataBuilder.create().grab(true, false)
			.size(100, tableHeight).build());

		var table = WidgetFactory2.tableFactory.createTable(tableHolder);
		table.setHeaderVisible(true);

		var viewer = new TableViewer(table);
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		// Column weights: Host gets the most space, Main/Staged index the next most, while Status and Queryable
		// stay compact.
		addColumn(viewer, columnLayout, new TableColumnSpec("Host", IndexDescriptor::getName, 30));
		addColumn(viewer, columnLayout, new TableColumnSpec("Status", IndexDescriptor::getType, 15));
		addColumn(viewer, columnLayout, new TableColumnSpec("Queryable", IndexDescriptor::getQueryable, 12));
		addColumn(viewer, columnLayout, new TableColumnSpec("Main index", IndexDescriptor::getPrimaryDetail, 20));
		addColumn(viewer, columnLayout, new TableColumnSpec("Staged index", IndexDescriptor::getSecondaryDetail, 20));

		// The input is set after all columns exist, so every row is labelled by every column.
		viewer.setInput(rows);
	}

	private static void addColumn(TableViewer viewer, TableColumnLayout layout, TableColumnSpec spec) {
		var column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(spec.title);
		column.setLabelProvider(new TextColumnLabelProvider(spec));
		layout.setColumnData(column.getColumn(), new ColumnWeightData(spec.weight));
	}

	/// Renders the document view with its "Full server document" check box.
	///
	/// Checked shows `definitionJson`, unchecked `latestDefinitionJson`. The check box is only enabled when
	/// `latestDefinitionJson` is non-empty, in which case it starts unchecked.
	private void addFullDocumentSection(Composite parent) {
		documentView = new JsonViewPanel(parent);
		documentView.setLayoutData(GridDataBuilder.create().grab(true, true).build());

		var toggle = new Button(parent, SWT.CHECK);
		toggle.setText(FULL_DOCUMENT_LABEL);
		boolean hasLatest = !index.getLatestDefinitionJson().isEmpty();
		toggle.setEnabled(hasLatest);
		// Without a latest definition the full server document is the only thing to show.
		toggle.setSelection(!hasLatest);
		toggle.addListener(SWT.Selection, e -> updateDocumentText(toggle.getSelection()));
		// The listener fires only when the user changes the box, so the initial text is set here.
		updateDocumentText(toggle.getSelection());
	}

	private void updateDocumentText(boolean showFullDefinition) {
		// A selection event can arrive while the dialog is being torn down. Once the panel is
		// disposed it is left untouched.
		if (SwtUtils.isDisposed(documentView)) {
			return;
		}
		documentView.setText(showFullDefinition ? index.getDefinitionJson() : index.getLatestDefinitionJson());
	}
}
