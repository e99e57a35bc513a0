package app.search.index.model;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.pmw.tinylog.Logger;

import app.search.index.SearchIndexStatus;
import app.utils.JsonReader;

/**
 * Model đại diện cho một index tìm kiếm trên MongoDB. Lớp này lưu trữ thông tin về trạng thái và cấu hình của index,
 * đồng thời cung cấp các getter để truy cập vào các thuộc tính chi tiết như loại index, trạng thái, và các trường liên
 * quan đến vector search. Lớp có các phương thức tĩnh để tạo đối tượng từ tài liệu MongoDB, kiểm tra loại index, và đọc
 * thông tin chi tiết về trạng thái của index.
 */
public final class SearchIndexInfo {

	/**
	 * Cấu hình JSON writer dùng để hiển thị pretty print document của MongoDB.
	 */
	private static final JsonWriterSettings JSON_WRITER_SETTINGS = JsonWriterSettings.builder().indent(true).build();

	/**
	 * Thông tin trạng thái đã được parse từ document gốc.
	 */
	private final IndexStatusReport details;

	/**
	 * Định nghĩa index dạng JSON pretty print.
	 */
	private final String definitionJson;

	/**
	 * Định nghĩa phiên bản mới nhất (nếu server cung cấp) dưới dạng JSON.
	 */
	private final String latestDefinitionJson;

	/**
	 * Danh sách được báo cáo trạng thái rút trích từ document gốc.
	 */
	private final List<StatusMessage> latestFields;

	/**
	 * All four values are computed once in fromDocument; the object never changes afterwards.
	 */
	private SearchIndexInfo(IndexStatusReport details, String definitionJson, String latestDefinitionJson,
			List<StatusMessage> latestFields) {
		this.details = details;
		this.definitionJson = definitionJson;
		this.latestDefinitionJson = latestDefinitionJson;
		this.latestFields = latestFields;
	}

	/**
	 * Tạo một đối tượng SearchIndexInfo mới từ một document BSON của MongoDB.
	 * @param document Document BSON của MongoDB
	 * @return Đối tượng SearchIndexInfo mới
	 * @throws JsonProcessingException Nếu có lỗi khi đọc document
	 */
	public static SearchIndexInfo fromDocument(Document document) throws JsonProcessingException {
		// readDetails parses a copy when it falls back, so the original document still contains
		// statusDetail for the JSON text and collectMessages below.
		final IndexStatusReport report = readDetails(document);
		final String definitionJson = document.toJson(JSON_WRITER_SETTINGS);
		// "" when the server document has no latestDefinition sub-document.
		final String latestDefinitionJson = extractLatestDefinitionJson(document);
		final List<StatusMessage> latestFields = report.collectMessages(document);
		return new SearchIndexInfo(report, definitionJson, latestDefinitionJson, latestFields);
	}

	/**
	 * Đọc chi tiết trạng thái của index từ MongoDB document. Nếu không đọc được, đọc lại sau khi bỏ
	 * {@code statusDetail}.
	 * 
	 * @param document Document của index từ MongoDB
	 * @return Đối tượng IndexStatusReport chứa thông tin về trạng thái của index
	 * 
	 */
	public static IndexStatusReport readDetails(Document document) throws JsonProcessingException {
		// First attempt parses the whole document including statusDetail.
		try {
			return JsonReader.read(document.toJson(), IndexStatusReport.class);
		} catch (JsonProcessingException e) {
			// A failure here is only logged. The read is retried without the part that most often
			// fails to parse.
			Logger.warn(e, "Could not read status details of search index {0}, reading it without them", //$NON-NLS-1$
					document.get("name")); //$NON-NLS-1$
		}

		// Copy so that removing statusDetail does not change the caller's document.
		final var detach = new Document(document);
		detach.remove("statusDetail"); //$NON-NLS-1$
		// If this second read also fails, the JsonProcessingException reaches the caller.
		return JsonReader.read(detach.toJson(), IndexStatusReport.class);
	}

	/**
	 * Trích xuất thông tin về định nghĩa mới nhất của index từ MongoDB document.
	 * 
	 * @param document Document của index từ MongoDB
	 * @return Chuỗi JSON chứa định nghĩa mới nhất của index, hoặc chuỗi rỗng nếu không có
	 */
	private static String extractLatestDefinitionJson(Document document) {
		final Object value = document.get("latestDefinition"); //$NON-NLS-1$
		// Any value that is not a sub-document, including a missing key, gives "".
		return value instanceof Document latestDocument ? latestDocument.toJson(JSON_WRITER_SETTINGS) : ""; //$NON-NLS-1$
	}

	/**
	 * Kiểm tra xem document MongoDB có phải là một index tìm kiếm vector hay không.
	 * 
	 * @param document Document cần kiểm tra
	 * @return true nếu document là index tìm kiếm vector, false nếu không
	 */
	public static boolean isVectorSearch(Document document) {
		// A null document gives false instead of an exception.
		return document != null && "vectorSearch".equals(document.get("type")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Lấy tên của index tìm kiếm vector.
	 * 
	 * @return Tên của index
	 */
	public String getName() {
		return details.getName();
	}

	/**
	 * Lấy loại index của index tìm kiếm vector.
	 * 
	 * @return Loại index
	 */
	public String getIndexType() {
		return details.getType();
	}

	/**
	 * Lấy trạng thái của index dưới dạng enum.
	 */
	public SearchIndexStatus getStatus() {
		return SearchIndexStatus.fromServerValue(details.getStatus());
	}

	/**
	 * Lấy trạng thái của index dưới dạng tên hiển thị.
	 * 
	 * @return Tên hiển thị của trạng thái
	 */
	public String getStatusName() {
		return getStatus().getDisplayName();
	}

	/**
	 * Kiểm tra xem index có thể truy vấn được hay không.
	 * 
	 * @return true nếu index có thể truy vấn được, false nếu không
	 */
	public boolean isQueryable() {
		return details.isQueryable();
	}

	/**
	 * Lấy thông báo liên quan đến trạng thái của index.
	 * 
	 * @return Thông báo về trạng thái của index
	 */
	public String getMessage() {
		return details.getMessage();
	}

	/**
	 * Lấy đường dẫn (path) của trường vector trong index.
	 * 
	 * @return Đường dẫn của trường vector
	 */
	public String getPath() {
		// This getter and those below read the first vector or autoEmbed field. They return the
		// literal "Not found" when the index has no such field.
		return findVectorField().map(IndexDefinition::getPath).orElse("Not found");
	}

	/**
	 * Lấy loại của trường vector trong index.
	 * 
	 * @return Loại của trường vector
	 */
	public String getType() {
		return findVectorField().map(IndexDefinition::getType).orElse("Not found");
	}

	/**
	 * Lấy mô hình (model) được sử dụng cho trường vector trong index.
	 * 
	 * @return Mô hình của trường vector
	 */
	public String getModel() {
		return findVectorField().map(IndexDefinition::getModel).orElse("Not found");
	}

	/**
	 * Lấy số chiều của vector.
	 */
	public String getNumDimensions() {
		// numDimensions is turned into text here so that all these getters return String with the
		// same "Not found" fallback.
		return findVectorField().map(IndexDefinition::getNumDimensions).map(String::valueOf)
				.orElse("Not found");
	}

	/**
	 * Lấy hàm tương đồng áp dụng cho vector.
	 */
	public String getSimilarity() {
		return findVectorField().map(IndexDefinition::getSimilarity).orElse("Not found");
	}

	/**
	 * Lấy kiểu lượng tử hóa (quantization) đang dùng.
	 * 
	 * @return Kiểu lượng tử hóa của vector
	 */
	public String getQuantizationValue() {
		return findVectorField().map(IndexDefinition::getQuantization)
				.orElse("Not found");
	}

	/**
	 * Lấy chuỗi JSON đại diện cho định nghĩa của index.
	 * 
	 * @return Chuỗi JSON đại diện cho định nghĩa của index
	 */
	public String getDefinitionJson() {
		return definitionJson;
	}

	/**
	 * Lấy chuỗi JSON đại diện cho định nghĩa mới nhất của index.
	 * 
	 * @return Chuỗi JSON đại diện cho định nghĩa mới nhất của index
	 */
	public String getLatestDefinitionJson() {
		return latestDefinitionJson;
	}

	/**
	 * Lấy danh sách các chi tiết trạng thái của index.
	 * 
	 * @return Danh sách các chi tiết trạng thái của index
	 */
	public List<IndexStatusDetail> getDetailsList() {
		return details.getStatusDetails();
	}

	/**
	 * Lấy danh sách được báo cáo trạng thái rút trích từ document gốc.
	 * 
	 * @return Danh sách rút trích từ document gốc
	 */
	public List<StatusMessage> getLatestFields() {
		return latestFields;
	}

	/**
	 * Lấy danh sách các định nghĩa trường của index.
	 * 
	 * @return Danh sách các định nghĩa trường của index
	 */
	public List<IndexDefinition> getFields() {
		return details.getLatestDefinitionFields();
	}

	/**
	 * Tìm trường vector đầu tiên trong thông tin chi tiết trạng thái của index.
	 * 
	 * @return Đối tượng IndexDefinition của trường vector, hoặc Optional.empty() nếu không tìm thấy
	 */
	private Optional<IndexDefinition> findVectorField() {
		// Only the first matching field counts. Filter fields and any later vector fields are
		// ignored. Both plain vector and autoEmbed fields count as the vector field.
		return details.getLatestDefinitionFields().stream()
				.filter(field -> "vector".equals(field.getType()) //$NON-NLS-1$
						|| "autoEmbed".equals(field.getType())) //$NON-NLS-1$
				.findFirst();
	}

}
