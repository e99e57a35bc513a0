/*
 * Static helpers for finding a connection by id in a list and for building a styled change label
 * of the form optional "change@local-date-time " prefix, then source database/collection, an
 * arrow, then target database/collection.
 */
package app.eldanex.gui;

import static app.eldanex.gui.StyledLabels.styledLabel;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import app.evnorio.DiffRowBase;
import app.utils.connman.Connection;

/** Connection lookup and diff label helpers. */
final class ConnectionUtil {

	private ConnectionUtil() {}


	/**
	 * Scans the whole list, so if several connections share the id the last one wins; with no
	 * match, or an empty list, null is returned.
	 */
	static Connection findConnection(List<Connection> conns, UUID id) {
		Connection result = null;
		for (var conn : conns) {
			if (Objects.equals(conn.getId(), id)) {
				result = conn;
			}
		}
		return result;
	}


	static StyledString buildChangeLabel(String dateChange, Instant timestamp, ChangeStyles styles, DiffRowBase diffRow) {
		// The timestamp is converted before dateChange is checked, so it must be non-null even
		// when no prefix is printed.
		var configDate = ZonedDateTime.ofInstant(timestamp, ZoneId.systemDefault());

		// An empty dateChange gives a label holding only source→target; otherwise the prefix shows
		// the time in the system default zone in ISO local form, with no zone or offset.
		StyledString label = dateChange.isEmpty()
				? new StyledString("")
				: new StyledString(dateChange + "@" + configDate.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " ");

		label.append(styledLabel(styles.getLeftStyle(), diffRow.getSourceRecord().getDatabaseName(), diffRow.getSourceRecord().getCollectionName()))
			.append("\u2192")
			.append(styledLabel(styles.getRightStyle(), diffRow.getTargetRecord().getDatabaseName(), diffRow.getTargetRecord().getCollectionName()));

		return label;
	}

}
