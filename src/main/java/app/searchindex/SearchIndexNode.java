package app.searchindex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import app.search.index.model.HnswOptions;
import app.search.index.model.IndexDefinition;
import app.search.index.model.SearchIndexInfo;
import app.utils.Localizer;

/**
 * Một nút trong cây bảng chính.
 *
 * <ul>
 * <li><b>Gốc: {@code latestDefinition}</b> (con của mỗi {@link SearchIndexInfo}), gồm các nhóm field.</li>
 * <li><b>Nhóm</b>, tiêu đề lấy từ {@link FieldCategory}.</li>
 * <li><b>Field</b>, các thuộc tính của field là nút con.</li>
 * </ul>
 *
 * <p>
 * {@link SearchIndexTreeContentProvider} duyệt cây qua {@link #getParent()} và {@link #getChildren()}. Thuộc tính của
 * field được dựng trực tiếp trong {@link #addFieldNode}.
 * </p>
 */
final class SearchIndexNode {

	/**
	 * Cha của nút này, có thể là {@link SearchIndexInfo} hoặc {@link SearchIndexNode}.
	 */
	private final Object parent;

	/**
	 * Nhãn/tên thuộc tính của nút. Với nút nhóm, thường là tên nhóm hoặc {@code latestDefinition}.
	 */
	private final String key;

	/**
	 * Giá trị hiển thị của thuộc tính (chỉ khác null với {@link TreeNodeKind#ATTRIBUTE}).
	 */
	private final String value;

	/**
	 * Loại nút trong cây.
	 */
	private final TreeNodeKind kind;

	/**
	 * Danh sách nút con của nút này (ban đầu rỗng).
	 */
	private final List<SearchIndexNode> children = new ArrayList<>();

	/**
	 * Tạo nút trong cây bảng chính. Nút không tự thêm vào danh sách con của {@code parent}.
	 *
	 * @param parent Cha của nút này
	 * @param key    Nhãn hoặc tên thuộc tính của nút
	 * @param value  Giá trị của thuộc tính
	 * @param kind   Loại nút trong cây
	 *
	 * @see TreeNodeKind
	 */
	private SearchIndexNode(Object parent, String key, String value, TreeNodeKind kind) {
		// The caller must add the node to the parent's children itself.
		this.parent = parent;
		this.key = key;
		this.value = value;
		this.kind = kind;
	}

	/**
	 * Dựng gốc {@code latestDefinition}: các field được nhóm theo {@link FieldCategory}, mỗi field một nút dẫn xuống
	 * các thuộc tính.
	 *
	 * @param info Index đang xem
	 * @return Nút gốc {@code latestDefinition} có các nhóm field
	 */
	static SearchIndexNode buildRoot(SearchIndexInfo info) {
		// Nút gốc {@code latestDefinition} bao các nhóm field
		final var root = new SearchIndexNode(info, "latestDefinition", null, TreeNodeKind.GROUP); //$NON-NLS-1$

		// EnumMap iterates in FieldCategory declaration order, so groups appear in enum order
		// whatever order the fields arrive in. Within a group, fields keep their source order.
		final Map<FieldCategory, SearchIndexNode> groups = new EnumMap<>(FieldCategory.class);
		for (IndexDefinition definition : info.getFields()) {
			final SearchIndexNode group = groups.computeIfAbsent(FieldCategory.of(definition),
					category -> new SearchIndexNode(root, category.getTitle(), null, TreeNodeKind.GROUP));
			group.addFieldNode(definition);
		}
		root.children.addAll(groups.values());
		return root;
	}

	/**
	 * Trả về đối tượng cha của nút này trong cây bảng chính.
	 *
	 * @return Cha của nút hiện tại, có thể là {@code SearchIndexNode} hoặc {@code SearchIndexInfo}
	 */
	Object getParent() {
		return parent;
	}

	/**
	 * Trả về nhãn hoặc tên thuộc tính của nút. Với nút nhóm sẽ là tên nhóm hoặc tên {@code latestDefinition}.
	 *
	 * @return Tên hoặc nhãn của nút
	 */
	String getKey() {
		return key;
	}

	/**
	 * Trả về giá trị hiển thị của nút nếu đây là nút thuộc tính.
	 *
	 * @return Giá trị của thuộc tính, {@code null} nếu nút không phải thuộc tính
	 */
	String getValue() {
		return value;
	}

	/**
	 * Trả về kiểu nút trong cây:
	 * <ul>
	 * <li><b>GROUP</b> để chỉ nút nhóm hoặc gốc.</li>
	 * <li><b>FIELD</b> để chỉ nút field.</li>
	 * <li><b>ATTRIBUTE</b> để chỉ nút thuộc tính của field.</li>
	 * </ul>
	 * 
	 * @return Kiểu nút
	 * 
	 * @see TreeNodeKind
	 */
	TreeNodeKind getKind() {
		return kind;
	}

	/**
	 * Trả về danh sách các nút con của nút này trong cây bảng chính. Với nút field, danh sách con sẽ gồm các thuộc
	 * tính như {@code type}, {@code path}, {@code numDimensions},...
	 *
	 * @return Danh sách nút con (UnmodifiableList)
	 */
	List<SearchIndexNode> getChildren() {
		// Read-only live view: callers cannot change the tree, but they see later additions.
		return Collections.unmodifiableList(children);
	}

	/**
	 * Trả về chuỗi văn bản hiển thị của nút trong cây bảng chính. Khi nút có giá trị, sẽ có format "key: value".
	 *
	 * @return Chuỗi văn bản đại diện cho nút trong cây bảng chính
	 */
	String getText() {
		// Only the key goes through Localizer; the value is shown as it is.
		final String text = Localizer.get(key);
		return value == null ? text : text + ": " + value; //$NON-NLS-1$
	}

	/**
	 * Thêm một nút field vào nhóm này. Nút field mang tên là path của field, con của nó là các thuộc tính
	 * ("type", "modality",...) lấy từ {@link IndexDefinition}.
	 *
	 * @param definition Tài liệu metadata của field
	 */
	private void addFieldNode(IndexDefinition definition) {
		// The field node is labelled by its path. Attributes with no value are skipped, so the
		// number of children varies between fields.
		final SearchIndexNode field = new SearchIndexNode(this, definition.getPath(), null, TreeNodeKind.FIELD);
		children.add(field);
		field.addAttribute("type", definition.getType()); //$NON-NLS-1$
		field.addAttribute("modality", definition.getModality()); //$NON-NLS-1$
		field.addAttribute("path", definition.getPath()); //$NON-NLS-1$
		field.addAttribute("model", definition.getModel()); //$NON-NLS-1$
		field.addAttribute("numDimensions", definition.getNumDimensions()); //$NON-NLS-1$
		field.addAttribute("similarity", definition.getSimilarity()); //$NON-NLS-1$
		field.addAttribute("quantization", definition.getQuantization()); //$NON-NLS-1$
		field.addAttribute("indexingMethod", definition.getIndexingMethod()); //$NON-NLS-1$
		// The HNSW group is placed after all plain attributes.
		field.addHnswNode(definition.getHnswOptions());
	}

	/**
	 * Thêm một nút đại diện cho thuộc tính HNSW của field vào cây bảng chính. Mỗi option HNSW sẽ là một nút thuộc tính
	 * con của nút HNSW.
	 *
	 * @param options HNSW config của field
	 */
	private void addHnswNode(HnswOptions options) {
		if (options == null) {
			return;
		}
		// A nested GROUP node, so it is drawn like the other group nodes, not like a field.
		final SearchIndexNode hnsw = new SearchIndexNode(this, "hnswOptions", null, TreeNodeKind.GROUP); //$NON-NLS-1$
		hnsw.addAttribute("maxEdges", options.getMaxEdges()); //$NON-NLS-1$
		hnsw.addAttribute("numEdgeCandidates", options.getNumEdgeCandidates()); //$NON-NLS-1$

		children.add(hnsw);
	}

	/**
	 * Thêm một nút đại diện cho một thuộc tính của field vào cây bảng chính. Chỉ thêm nút nếu {@code value} không null
	 * và không chỉ chứa khoảng trắng.
	 *
	 * @param key   Tên thuộc tính field
	 * @param value Giá trị thuộc tính field
	 */
	private void addAttribute(String key, Object value) {
		// Values are compared as text, so numbers are kept but empty or whitespace-only strings
		// are dropped.
		if (value == null || value.toString().isBlank()) {
			return;
		}
		children.add(new SearchIndexNode(this, key, value.toString(), TreeNodeKind.ATTRIBUTE));
	}
}
