package app.search.index.model;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * Chuyển đổi model {@link VectorSearchDefinition} sang BSON {@link org.bson.Document}.
 */
public final class IndexDocumentBuilder {

	/**
	 * Khởi tạo builder cho tài liệu định nghĩa index.
	 */
	public IndexDocumentBuilder() {
	}

	/**
	 * Chuyển đổi phần {@code definition} của index (chỉ gồm trường vector và filter).
	 *
	 * @param definition Định nghĩa index đầu vào
	 * @return BSON Document mô tả {@code definition}
	 */
	public Document toDocument(VectorSearchDefinition definition) {
		// Each AutoEmbedField becomes one autoEmbed field document, in the model's order.
		final var vectorFields = definition.getFields().stream().map(this::toFieldDocument).toList();
		return buildDefinition(vectorFields, definition.getFilterPaths());
	}

	/**
	 * Chuyển đổi toàn bộ model sang BSON document có cấu trúc đầy đủ (name/type/definition).
	 *
	 * @param definition Định nghĩa index đầu vào
	 * @return BSON Document mô tả toàn bộ index
	 */
	public Document toIndexDocument(VectorSearchDefinition definition) {
		final var definitionDocument = toDocument(definition);
		return wrapIndex(definition.getName(), definitionDocument);
	}

	/**
	 * Xây dựng tài liệu {@code definition} gồm danh sách field (autoEmbed + filter).
	 *
	 * @param vectorFields Danh sách tài liệu BSON cho các field loại {@code autoEmbed}
	 * @param filterPaths  Danh sách đường dẫn được dùng cho {@code filter} field
	 * @return BSON {@link Document} của {@code definition}
	 */
	private Document buildDefinition(List<Document> vectorFields, List<String> filterPaths) {
		// Vector fields come first, then one filter field per path, both in input order. An empty
		// model gives {"fields": []}.
		final List<Object> fieldDocuments = new ArrayList<>();
		fieldDocuments.addAll(vectorFields);
		for (final String filterPath : filterPaths) {
			// Each filter field carries only type and path. Paths were already trimmed and blank
			// ones dropped in VectorSearchDefinition.
			fieldDocuments
					.add(new Document("type", "filter").append("path", filterPath)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return new Document("fields", fieldDocuments); //$NON-NLS-1$
	}

	/**
	 * Bọc tài liệu {@code definition} vào SearchIndexModel với {@code name} và {@code type=vectorSearch}.
	 *
	 * @param name               Tên index
	 * @param definitionDocument BSON của {@code definition}
	 * @return BSON {@link Document} của SearchIndexModel hoàn chỉnh
	 */
	private Document wrapIndex(String name, Document definitionDocument) {
		return new Document("name", name) //$NON-NLS-1$
				.append("type", "vectorSearch").append("definition", definitionDocument); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Chuyển đổi một {@link AutoEmbedField} sang tài liệu BSON field (autoEmbed).
	 *
	 * @param field Định nghĩa trường AutoEmbed
	 * @return BSON {@link Document} của field
	 */
	private Document toFieldDocument(AutoEmbedField field) {
		// modality is always "text". path and model are written even when they are null.
		final var document = new Document("type", "autoEmbed") //$NON-NLS-1$ //$NON-NLS-2$
				.append("modality", "text").append("path", field.getPath()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("model", field.getModel()); //$NON-NLS-1$

		// Optional settings are appended only when present, so the server applies its own defaults
		// for missing keys.
		field.getNumDimensions().ifPresent(dimensions -> document.append("numDimensions", dimensions)); //$NON-NLS-1$
		field.getSettings()
				.ifPresent(similarity -> document.append("similarity", similarity.getServerValue())); //$NON-NLS-1$
		// DEFAULT quantization has no server value, so no "quantization" key is written.
		field.getIndexType().getServerValue()
				.ifPresent(quantization -> document.append("quantization", quantization)); //$NON-NLS-1$

		return document;
	}

}
