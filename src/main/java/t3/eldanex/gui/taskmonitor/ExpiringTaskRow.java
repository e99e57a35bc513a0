/*
 * Wraps a document row, inserts a boolean expired field set to false at its front, and records
 * when the wrapper was created. Callers test its age with isOlderThanSeconds and mark it with
 * initExpiredField, which turns the flag on and attaches a grey color provider to the row.
 * Equality and hashing compare the same six document values and never the creation time, so two
 * wrappers for equal rows match whatever their age.
 */
package t3.eldanex.gui.taskmonitor;

import com.google.common.base.Objects;

import java.time.Instant;

import org.eclipse.swt.graphics.Color;

import app.utils.document.ColorProvider;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.gui.PromptContentFactory;

class ExpiringTaskRow {


	app.utils.document.DocumentField doc;

	private final Instant createdAt = Instant.now();

	ExpiringTaskRow(app.utils.document.DocumentField doc) {
		this.doc = doc;
		this.doc.insertAt(0, new FieldNode(EXPIRED_FIELD, FieldType.BOOLEAN, false));
	}

	/**
	 * The comparison is strict: with seconds 5, a row created at time t reports true only after
	 * the clock passes t plus 5 seconds, not at exactly t plus 5.
	 */
	boolean isOlderThanSeconds(int seconds) {
		return Instant.now().isAfter(createdAt.plusSeconds(seconds));
	}

	static final Color greyColor = PromptContentFactory.rgb(100, 100, 100);

	static final String EXPIRED_FIELD = "expired";

	void initExpiredField() {
		doc.computeExtra(ColorProvider.class, () -> greyColor);
		doc.getChild(EXPIRED_FIELD).setValue(true);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final ExpiringTaskRow other = (ExpiringTaskRow) o;
		return Objects.equal(doc.getChildValue(), other.doc.getChildValue()) &&
			Objects.equal(doc.getFieldValue("desc"), other.doc.getFieldValue("desc")) &&
			Objects.equal(doc.getFieldValue("threadId"), other.doc.getFieldValue("threadId")) &&
			Objects.equal(doc.getFieldValue("connectionId"), other.doc.getFieldValue("connectionId")) &&
			Objects.equal(doc.getFieldValue("client"), other.doc.getFieldValue("client")) &&
			Objects.equal(doc.getFieldValue("active"), other.doc.getFieldValue("active"));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(doc.getChildValue(),doc.getFieldValue("desc"), doc.getFieldValue("threadId"), doc.getFieldValue("connectionId"), doc.getFieldValue("client"), doc.getFieldValue("active"));
	}
}
