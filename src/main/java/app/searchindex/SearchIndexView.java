package app.searchindex;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

import app.search.index.SearchIndexStatus;
import app.search.index.model.SearchIndexInfo;
import app.utils.Platform;
import app.utils.gui.ColorStyler;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import app.utils.Localizer;

/**
 * Bảng chính của tab Search Index: mỗi index một hàng với các cột tên, trạng thái, khả năng truy vấn và loại; các field
 * của index hiện dưới dạng cây con. Trạng thái được tô màu theo {@link IndexStatusColor}.
 *
 * @see DelegatingStyledCellLabelProvider
 */
final class SearchIndexView extends Composite {

	/**
	 * Viewer của cây bảng chính.
	 */
	private final TreeViewer viewer;

	/**
	 * Kiểu chữ đậm cho tên index, kiểu cho nút nhóm/thuộc tính và kiểu cho nút field.
	 */
	private final Styler nameStyler = new ColorStyler(
			JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
	/**
	 * Group and attribute-key text share this style; field nodes use their own.
	 */
	private final Styler secondaryStyler = SearchIndexTextStyle.SECONDARY.createStyler();
	private final Styler fieldStyler = SearchIndexTextStyle.FIELD.createStyler();

	/**
	 * Kiểu tô màu cho từng nhóm trạng thái, dùng trong {@link #stylerFor}; {@code errorStyler} cũng dùng cho
	 * {@link #queryableText}.
	 */
	private final Styler okStyler = colorStyler(IndexStatusColor.OK);
	/**
	 * One styler per status colour, created once and reused for every cell.
	 */
	private final Styler pendingStyler = colorStyler(IndexStatusColor.PENDING);
	private final Styler errorStyler = colorStyler(IndexStatusColor.ERROR);

	/**
	 * Tạo bảng chính bên trong {@code parent} với bốn cột (tên, trạng thái, khả năng truy vấn, loại) có cùng trọng số
	 * chiều rộng trong {@link TreeColumnLayout}. Bảng trống cho đến khi {@link #setItems} nạp dữ liệu.
	 *
	 * @param parent Composite chứa
	 */
	SearchIndexView(Composite parent) {
		super(parent, SWT.BORDER);
		final TreeColumnLayout columnLayout = new TreeColumnLayout();
		setLayout(columnLayout);
		final Tree tree = WidgetFactory2.TREE.create(this);
		// Tree lines are hidden only on Windows.
		if (Platform.isWindows()) {
			tree.setLinesVisible(false);
		}
		viewer = new TreeViewer(tree);
		viewer.setContentProvider(new SearchIndexTreeContentProvider());

		// The first column shows index names on index rows and the node text on child rows. The
		// other columns stay blank for child nodes.
		addColumn(columnLayout,
				dispatch((Function<SearchIndexInfo, StyledString>) this::nameText,
						(Function<SearchIndexNode, StyledString>) this::nodeText)).setText("Index Name");
		addColumn(columnLayout, withoutNodes((Function<SearchIndexInfo, StyledString>) this::statusText)).setText("Status");
		addColumn(columnLayout,
				withoutNodes((Function<SearchIndexInfo, StyledString>) this::queryableText)).setText("Queryable");
		// The index type is passed through Localizer before display.
		addColumn(columnLayout, withoutNodes(
				(Function<SearchIndexInfo, StyledString>) info -> new StyledString(Localizer.get(info.getIndexType()))))
			.setText("Type");

		// An empty list as the starting input, so the content provider shows an empty tree until
		// setItems is called.
		viewer.setInput(List.of());
	}

	/**
	 * Nạp danh sách index vào bảng; không làm gì khi cây đã bị huỷ.
	 *
	 * @param items Danh sách index mới
	 */
	void setItems(List<SearchIndexInfo> items) {
		// Calls that arrive after the tree is disposed are ignored instead of touching a disposed
		// widget.
		if (SwtUtils.isDisposed(viewer.getTree())) {
			return;
		}
		viewer.setInput(items);
	}

	/**
	 * Lấy cây của bảng chính.
	 */
	Tree getTree() {
		return viewer.getTree();
	}

	/**
	 * Index đang được chọn, {@link Optional#empty()} khi không chọn, chọn nhiều hoặc chọn một nút con.
	 *
	 * @return Index được chọn nếu đúng một index được chọn
	 */
	Optional<SearchIndexInfo> getSelectedInfo() {
		if (SwtUtils.isDisposed(viewer.getTree())) {
			return Optional.empty();
		}
		final IStructuredSelection selection = viewer.getStructuredSelection();
		// No selection or a multi-selection gives empty; a selected child node also gives empty
		// below.
		if (selection.size() != 1) {
			return Optional.empty();
		}
		return selection.getFirstElement() instanceof SearchIndexInfo info ? Optional.of(info) : Optional.empty();
	}

	/**
	 * Đăng ký listener được gọi mỗi khi lựa chọn trong cây thay đổi.
	 *
	 * @param listener Listener được gọi khi lựa chọn thay đổi
	 */
	void addSelectionListener(Runnable listener) {
		// The listener gets no event data; it must read the selection again, for example through
		// getSelectedInfo.
		viewer.addSelectionChangedListener(event -> listener.run());
	}

	// Chuyển trạng thái của index thành chữ tô màu
	private StyledString statusText(SearchIndexInfo info) {
		return new StyledString(info.getStatusName(), stylerFor(info.getStatus()));
	}

	private StyledString nameText(SearchIndexInfo info) {
		// The index name also passes through Localizer before display.
		return new StyledString(Localizer.get(info.getName()), nameStyler);
	}

	// Chữ cho các nút con theo loại nút
	private StyledString nodeText(SearchIndexNode node) {
		return switch (node.getKind()) {
		case GROUP -> new StyledString(node.getText(), secondaryStyler);
		case FIELD -> new StyledString(node.getText(), fieldStyler);
		// Unlike getText, the attribute key is shown without Localizer, and only the value part
		// has no style.
		case ATTRIBUTE -> new StyledString(node.getKey() + ": ", secondaryStyler).append(node.getValue());
		};
	}

	// Kiểu tô màu của trạng thái, null khi trạng thái không có màu
	private Styler stylerFor(SearchIndexStatus status) {
		// Statuses without a colour give a null styler, so the text is drawn in the default
		// colour.
		return IndexStatusColor.fromStatus(status).map(color -> {
			return switch (color) {
			case OK -> okStyler;
			case PENDING -> pendingStyler;
			case ERROR -> errorStyler;
			};
		}).orElse(null);
	}

	// Tạo styler chỉ đổi màu chữ theo màu của nhóm trạng thái
	private static Styler colorStyler(IndexStatusColor statusColor) {
		// Only the foreground changes; null font and background keep the tree's own.
		return new ColorStyler(null, statusColor.getColor(), null);
	}

	// "Yes" khi index truy vấn được, ngược lại "No" tô màu lỗi
	private StyledString queryableText(SearchIndexInfo info) {
		// "Yes" is left unstyled; only "No" is coloured.
		return info.isQueryable() ? new StyledString("Yes") : new StyledString("No", errorStyler);
	}

	// Cột chỉ có chữ ở hàng index, các nút con để trống
	private static Function<Object, StyledString> withoutNodes(Function<SearchIndexInfo, StyledString> infoText) {
		// Child nodes get an empty StyledString here, so these columns stay blank on child rows.
		return dispatch(infoText, node -> new StyledString());
	}

	// Chọn hàm tạo chữ theo kiểu phần tử (index hoặc nút con)
	private static Function<Object, StyledString> dispatch(Function<SearchIndexInfo, StyledString> infoText,
			Function<SearchIndexNode, StyledString> nodeText) {
		return element -> {
			if (element instanceof SearchIndexInfo info) {
				return infoText.apply(info);
			}
			if (element instanceof SearchIndexNode node) {
				return nodeText.apply(node);
			}
			// Any other element type gives empty text rather than an exception.
			return new StyledString();
		};
	}

	// Thêm một cột có chữ tô màu vào cây, với trọng số chiều rộng 30 trong TreeColumnLayout
	private TreeColumn addColumn(TreeColumnLayout columnLayout, Function<Object, StyledString> text) {
		final TreeViewerColumn treeColumn = new TreeViewerColumn(viewer, SWT.NONE);
		treeColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new StyledLabelProvider(this, text)));
		// Every column gets the same weight of 30, so the four columns share the width equally.
		columnLayout.setColumnData(treeColumn.getColumn(), new ColumnWeightData(30));
		return treeColumn.getColumn();
	}

}
