package app.searchindex;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Một section có viền, có tiêu đề và có thể ẩn/hiện nội dung bằng nút thu gọn.
 *
 * <p>
 * Phần tiêu đề (khi {@link SectionSpec#hasHeader()}) gồm icon nhỏ, tiêu đề đậm, dòng mô tả mờ và một vùng hành động
 * rỗng ({@link #getActions()}) để lớp con bổ sung nút riêng. Nội dung được bọc trong {@link #getContent() content}; nút
 * thu gọn ẩn/hiện nội dung này.
 * </p>
 *
 * @see SectionSpec
 */
final class CollapsibleSection extends Composite {

	/**
	 * Lề trong cùng (px).
	 */
	private static final int MARGIN = 16;

	/**
	 * Khoảng cách dọc giữa tiêu đề, nội dung và giữa các phần tử của nội dung (px).
	 */
	private static final int SPACING = 12;

	/**
	 * Khoảng cách giữa icon và chữ tiêu đề (px).
	 */
	private static final int INDENT = 8;

	/**
	 * Vùng chứa các field/composite con.
	 */
	private final Composite content;

	/**
	 * Khu vực hành động gắn ở phía phải, dành cho các nút do lớp con bổ sung.
	 */
	private Composite actions;

	/**
	 * Nút thu gọn/mở rộng.
	 */
	private Button toggleButton;

	/**
	 * Trạng thái hiện tại: {@code true} là đang mở rộng (mặc định).
	 */
	private boolean expanded = true;

	/**
	 * Tạo một section có viền hiển thị {@code spec}.
	 *
	 * <p>
	 * Vùng hành động ({@link #getActions()}) chỉ có khi {@code spec} có tiêu đề; dùng {@link #addToggle} để gắn nút
	 * thu gọn.
	 * </p>
	 *
	 * @param parent Composite cha
	 * @param spec   Đặc tả section
	 */
	CollapsibleSection(Composite parent, SectionSpec spec) {
		// Each section has a border and a grid layout with 16px margins and 12px vertical spacing.
		super(parent, SWT.BORDER);
		setLayout(GridLayoutBuilder.create().margins(CollapsibleSection.MARGIN, CollapsibleSection.MARGIN)
				.spacing(0, CollapsibleSection.SPACING).build());

		// The header is created before the content, so it becomes the first row of this grid
		// layout. Without a header, actions stays null.
		if (spec.hasHeader()) {
			buildHeader(spec);
		}

		// Phần nội dung bên dưới tiêu đề
		content = new Composite(this, SWT.NONE);
		// Content children are stacked vertically, 12px apart.
		content.setLayout(GridLayoutBuilder.create().spacing(0, CollapsibleSection.SPACING).build());
		content.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());
	}

	/**
	 * Lấy vùng chứa trống để các lớp con thêm field.
	 *
	 * @return Composite chứa cho các composite con
	 */
	Composite getContent() {
		return content;
	}

	/**
	 * Lấy chiều rộng (đã scale) icon của {@code spec} kèm {@link #INDENT gap}.
	 *
	 * 0 khi không có icon
	 *
	 * @param spec Đặc tả section
	 * @return Chiều rộng
	 */
	static int iconWidth(SectionSpec spec) {
		// Width for aligning with the title text. Example: a scaled icon width of 32 gives 32 + 8
		// = 40. The 8px gap is added unscaled.
		final IconKey icon = spec.getIcon();
		if (icon == null) {
			return 0;
		}
		return SwtUtils.scale(IconRegistry.getImage(icon).getBounds().width) + INDENT;
	}

	/**
	 * Lấy vùng hành động của tiêu đề, dành cho các nút do lớp con bổ sung.
	 *
	 * @return Composite hành động của tiêu đề, {@code null} khi không có tiêu đề
	 */
	Composite getActions() {
		return actions;
	}

	/**
	 * Gắn nút mở/thu gọn nội dung vào vùng hành động, ban đầu ở trạng thái {@code expanded}.
	 *
	 * @param expanded Trạng thái mở rộng ban đầu
	 */
	void addToggle(boolean expanded) {
		// Call only when the spec has a header; otherwise actions is null.
		toggleButton = new Button(actions, SWT.PUSH | SWT.FLAT);
		// Toggles the field this.expanded, not the constructor argument that shadows it.
		toggleButton.addListener(SWT.Selection, event -> setExpanded(!this.expanded));
		setExpanded(expanded);
	}

	/**
	 * Updates icon, tooltip, visibility and layout exclusion together, so the button always
	 * matches the content state.
	 */
	private void setExpanded(boolean value) {
		expanded = value;
		toggleButton.setImage(IconRegistry.getImage(expanded ? IconKey.ExpandDown : IconKey.ExpandRight));
		toggleButton.setToolTipText(expanded ? "Collapse" : "Expand");
		// Hiding alone would still reserve the content's space in GridLayout; the exclude flag
		// below removes it.
		content.setVisible(expanded);
		// Loại nội dung khỏi layout khi đang thu gọn
		content.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).exclude(!expanded).build());
		// Dựng lại layout sau khi ẩn/hiện nội dung
		FormLayouts.refreshScrollParent(this);
	}

	// Vẽ dòng tiêu đề: icon, chữ tiêu đề, mô tả tuỳ chọn, rồi vùng hành động được gắn thêm
	private void buildHeader(SectionSpec spec) {
		final IconKey icon = spec.getIcon();
		final Composite header = new Composite(this, SWT.NONE);
		// Two columns: the title block on the left, the actions area on the right.
		header.setLayout(GridLayoutBuilder.create().columns(2).build());
		header.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());

		final Composite titleRow = new Composite(header, SWT.NONE);
		// A second column only when there is an icon. The horizontal spacing equals INDENT, which
		// iconWidth also adds.
		titleRow.setLayout(GridLayoutBuilder.create().columns(icon == null ? 1 : 2).spacing(INDENT, 2).build());
		titleRow.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		if (icon != null) {
			final var iconLabel = new Label(titleRow, SWT.NONE);
			iconLabel.setImage(IconRegistry.getImage(icon));
			iconLabel.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).build());
		}

		final var title = new Label(titleRow, SWT.NONE);
		title.setText(spec.getTitle());
		title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		if (spec.getDescription() != null) {
			addDescription(titleRow, spec.getDescription(), icon != null);
		}

		actions = new Composite(header, SWT.NONE);
		actions.setLayout(GridLayoutBuilder.create().build());
		// Pushed to the right end and centred vertically against the title block.
		actions.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.END, SWT.CENTER).build());
	}

	// Thêm dòng mô tả mờ dưới tiêu đề. Khi có icon ({@code indent}), một nhãn trống chiếm cột icon để mô tả thẳng hàng
	// với chữ tiêu đề
	private void addDescription(Composite titleRow, String description, boolean indent) {
		// The empty label fills the icon column, so the description lands under the title text,
		// not under the icon.
		if (indent) {
			new Label(titleRow, SWT.NONE);
		}
		final var label = new Label(titleRow, SWT.NONE);
		label.setText(description);
		label.setForeground(SearchColors.secondaryTextColor());
	}

}
