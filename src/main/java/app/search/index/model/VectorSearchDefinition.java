package app.search.index.model;

import java.util.List;

/**
 * Model mô tả một định nghĩa index tìm kiếm vector.
 * 
 * <p>
 * Lớp này đóng gói các thuộc tính cấu hình index: tên index, danh sách trường auto-embed, danh sách đường dẫn lọc.
 * </p>
 */
public final class VectorSearchDefinition {

	/**
	 * Danh sách số chiều vector được hỗ trợ.
	 */
	public static final List<Integer> DIMENSIONS = List.of(256, 512, 1024, 2048);

	/**
	 * Tên index (đã cắt khoảng trắng, rỗng nếu không có).
	 */
	private final String name;

	/**
	 * Các trường auto-embed được mô tả trong index.
	 */
	private final List<AutoEmbedField> fields;

	/**
	 * Danh sách đường dẫn tài liệu được dùng cho bộ lọc vector.
	 */
	private final List<String> filterPaths;

	/**
	 * Khởi tạo một model định nghĩa index tìm kiếm với các thuộc tính đã cung cấp.
	 * @param name Tên index
	 * @param fields Danh sách trường auto-embed
	 * @param filterPaths Danh sách đường dẫn lọc
	 */
	public VectorSearchDefinition(String name, List<AutoEmbedField> fields, List<String> filterPaths) {
		// A null name becomes "", so getName never returns null and surrounding whitespace is
		// removed.
		this.name = trimOrEmpty(name);
		// List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
		// reach this model. A null list becomes an empty one.
		this.fields = fields == null ? List.of() : List.copyOf(fields);
		// Paths are trimmed and blank or null entries dropped: [" a ", " ", null] becomes ["a"].
		this.filterPaths = trimNonEmpty(filterPaths);
	}

	/**
	 * Lấy tên index.
	 * @return Tên index
	 */
	public String getName() {
		return name;
	}

	/**
	 * Lấy danh sách các trường auto-embed.
	 * @return Danh sách trường auto-embed
	 */
	public List<AutoEmbedField> getFields() {
		return fields;
	}

	/**
	 * Lấy danh sách đường dẫn dùng cho bộ lọc vector.
	 * @return Danh sách đường dẫn lọc
	 */
	public List<String> getFilterPaths() {
		return filterPaths;
	}

	private static String trimOrEmpty(String value) {
		return value == null ? "" : value.trim();
	}

	private static List<String> trimNonEmpty(List<String> values) {
		if (values == null) {
			return List.of();
		}
		// Stream.toList returns an unmodifiable list and keeps the original order of the remaining
		// paths.
		return values.stream().map(VectorSearchDefinition::trimOrEmpty).filter(value -> !value.isEmpty()).toList();
	}
}
