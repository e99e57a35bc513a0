package app.search.index.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model chứa mảng các định nghĩa trường đọc từ JSON. Các thuộc tính JSON không được khai báo trong lớp sẽ bị bỏ qua.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SearchIndexResponse {

	/**
	 * Mảng các định nghĩa trường.
	 */
	@JsonProperty("fields")
	IndexDefinition[] fields;

}
