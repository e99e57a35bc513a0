package app.search.index.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Một lỗi validate kèm kind và vị trí.
 */
@Getter
@AllArgsConstructor
public final class PositionedError {
	/**
	 * Sentinel stored in index when an error has no position; callers test for -1 rather than a
	 * null.
	 */
	private static final int NO_INDEX = -1;

	/**
	 * Thông báo lỗi.
	 */
	private final String message;

	/**
	 * Kind của lỗi.
	 */
	private final ValidationField kind;

	/**
	 * Vị trí của lỗi (-1 nếu không xác định được vị trí).
	 */
	private final int index;

	/**
	 * Tạo một lỗi không có vị trí cụ thể.
	 * 
	 * @param message Thông báo lỗi
	 * @param kind    Kind của lỗi
	 * @return Một lỗi không có vị trí cụ thể
	 */
	public static PositionedError of(String message, ValidationField kind) {
		// Errors built here always report index -1.
		return new PositionedError(message, kind, NO_INDEX);
	}

	/**
	 * Tạo một lỗi với thông báo mới, giữ nguyên vị trí và kind.
	 * @param message Thông báo lỗi mới
	 * @return Một lỗi với thông báo mới
	 */
	public PositionedError withMessage(String message) {
		// Only the message changes; kind and index are carried over unchanged.
		return new PositionedError(message, kind, index);
	}

}
