package app.search.index.model;

import com.mongodb.client.model.SearchIndexModel;
import com.mongodb.client.model.SearchIndexType;

import java.util.Objects;
import java.util.Optional;

import org.bson.Document;

/**
 * Đối tượng bất biến mô tả một định nghĩa {@link SearchIndexModel} với {type = vectorSearch}. Lớp đóng gói tên index
 * cùng document definition.
 */
public final class VectorIndexSpec {

	/**
	 * Tên index, bắt buộc khác null.
	 */
	private final String name;

	/**
	 * Document JSON mô tả cấu trúc index ở dạng BSON.
	 */
	private final Document definition;

	/**
	 * Loại index (luôn là vectorSearch).
	 */
	private final SearchIndexType indexType;

	/**
	 * Package-private, so specs are built only inside this package. Both arguments are required,
	 * and the definition is copied at the top level so later edits to the caller's document do not
	 * change the spec.
	 */
	VectorIndexSpec(String name, Document definition) {
		this.name = Objects.requireNonNull(name, "name");
		this.definition = new Document(Objects.requireNonNull(definition, "definition"));
		this.indexType = SearchIndexType.vectorSearch();
	}

	/**
	 * Lấy tên index dạng Optional.
	 */
	public Optional<String> getOptionalName() {
		// name is checked non-null in the constructor, so this Optional is always present.
		return Optional.ofNullable(name);
	}

	/**
	 * Chuyển đổi spec thành SearchIndexModel để sử dụng với driver MongoDB.
	 */
	public SearchIndexModel toSearchIndexModel() {
		// Each call hands the driver a fresh top-level copy, so changes to the returned model
		// leave the spec unchanged.
		return new SearchIndexModel(name, new Document(definition), indexType);
	}

}
