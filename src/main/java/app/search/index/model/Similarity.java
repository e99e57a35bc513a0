package app.search.index.model;

/**
 * Các hàm tương đồng hỗ trợ khi index vector.
 */
public enum Similarity {
	/**
	 * Khoảng cách Euclid.
	 */
	EUCLIDEAN("euclidean", "Euclidean"),

	/**
	 * Cosine similarity.
	 */
	COSINE("cosine", "Cosine"),

	/**
	 * Dot product.
	 */
	DOT_PRODUCT("dotProduct", "Dot product");

	private final String serverValue;
	private final String displayName;

	Similarity(String serverValue, String displayName) {
		this.serverValue = serverValue;
		this.displayName = displayName;
	}

	/**
	 * Giá trị chuỗi dùng khi serialize lên server.
	 */
	public String getServerValue() {
		// This is the exact string written under the "similarity" key of an autoEmbed field, so it
		// must match what the server accepts.
		return serverValue;
	}

	/**
	 * Tên hiển thị cho người dùng.
	 */
	public String getDisplayName() {
		return displayName;
	}
}
