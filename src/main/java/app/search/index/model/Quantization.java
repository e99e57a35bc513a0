package app.search.index.model;

import java.util.Optional;

/**
 * Quantization choices for a vector field: the server value goes into the index definition and the
 * display name goes to the UI.
 */
public enum Quantization {
	/**
	 * Mặc định (không gửi tham số quantization lên server).
	 */
	DEFAULT(null, "Default"),

	/**
	 * Không lượng tử hóa (float thô).
	 */
	FLOAT("float", "Float"),

	/**
	 * Lượng tử hóa scalar.
	 */
	SCALAR("scalar", "Scalar"),

	/**
	 * Binary - lượng tử hóa nhị phân.
	 */
	BINARY("binary", "Binary"),

	/**
	 * Binary không sử dụng rescore.
	 */
	BINARY_NO_RESCORE("binaryNoRescore", "Binary (no rescore)");

	private final String serverValue;
	private final String displayName;

	Quantization(String serverValue, String displayName) {
		this.serverValue = serverValue;
		this.displayName = displayName;
	}

	/**
	 * Lấy giá trị quantization tương ứng với server.
	 */
	public Optional<String> getServerValue() {
		// Empty only for DEFAULT, which makes IndexDocumentBuilder leave the "quantization" key
		// out entirely.
		return Optional.ofNullable(serverValue);
	}

	/**
	 * Lấy tên hiển thị.
	 */
	public String getDisplayName() {
		return displayName;
	}
}
