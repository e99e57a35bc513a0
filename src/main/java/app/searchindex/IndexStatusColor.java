package app.searchindex;

import java.util.Optional;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import app.search.index.SearchIndexStatus;
import t3.utils.gui.theming.Theme;

/// Maps a [SearchIndexStatus] to a theme alias and a default RGB used by [IndexDetailsDialog]'s Status row.
///
/// New statuses added to [SearchIndexStatus] must be wired here; the exhaustive `switch` enforces this at compile
/// time.
enum IndexStatusColor {

	/**
	 * Each bucket reads its colour from the theme alias, and the RGB is used only when the theme
	 * has no entry for it.
	 */
	OK("search-index-status-ok-text", new RGB(0x2e, 0x7d, 0x32)),
	PENDING("search-index-status-pending-text", new RGB(0x9a, 0x67, 0x00)),
	ERROR("search-index-status-error-text", new RGB(0xc6, 0x28, 0x28));

	private final String themeAlias;
	private final RGB defaultColor;

	IndexStatusColor(String themeAlias, RGB defaultColor) {
		this.themeAlias = themeAlias;
		this.defaultColor = defaultColor;
	}

	/// Returns the [IndexStatusColor] bucket for the given [SearchIndexStatus], or `Optional.empty()` when the
	/// status has no semantic colour markup.
	///
	/// [SearchIndexStatus#UNKNOWN] is the only member without a colour.
	///
	/// The exhaustive switch without a `default` keeps the compile-time guarantee that every new status is
	/// considered when added.
	static Optional<IndexStatusColor> fromStatus(SearchIndexStatus status) {
		// STALE, PENDING and DELETING share the amber bucket with BUILDING. Only FAILED and
		// DOES_NOT_EXIST are red.
		return switch (status) {
			case READY -> Optional.of(OK);
			case BUILDING, STALE, PENDING, DELETING -> Optional.of(PENDING);
			case FAILED, DOES_NOT_EXIST -> Optional.of(ERROR);
			case UNKNOWN -> Optional.empty();
		};
	}

	/// Resolves the [org.eclipse.swt.graphics.Color] from the active theme with the bucket's [#defaultColor] as
	/// fallback.
	Color getColor() {
		return Theme.get(themeAlias, defaultColor);
	}
}
