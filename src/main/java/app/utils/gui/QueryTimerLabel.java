/*
 * Keeps a duration and two optional timestamps; every setter ends in show, which rewrites the text
 * and tooltip and re-lays out the parent. Null durations become zero, so the label always shows a
 * number, while null timestamps just drop their tooltip lines. init gives the label right-aligned
 * GridData and shows 0.000 sec.
 */
package app.utils.gui;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows how long the last query took, e.g. "0.042 sec.", with the time it finished and the
 * previous run in the tooltip.
 */
public class QueryTimerLabel extends Label {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private Duration duration = Duration.ZERO;
	private LocalDateTime finishedAt;
	private LocalDateTime previousRun;

	public QueryTimerLabel(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * SWT throws on subclasses of Label unless checkSubclass is overridden.
	 */
	@Override
	protected void checkSubclass() {
		// a plain label with its own texts
	}

	/** Lays the label out in its status bar and shows an empty time; returns this label. */
	public QueryTimerLabel init() {
		setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		show();
		return this;
	}

	/**
	 * Sets the shown duration.
	 *
	 * @param keepFinished when false, the finish time is cleared too
	 */
	public void reset(Duration duration, boolean keepFinished) {
		this.duration = duration == null ? Duration.ZERO : duration;
		if (!keepFinished) {
			finishedAt = null;
		}
		show();
	}

	public void setDuration(Duration duration) {
		this.duration = duration == null ? Duration.ZERO : duration;
		show();
	}

	public void setFinishedAt(LocalDateTime finishedAt) {
		this.finishedAt = finishedAt;
		show();
	}

	public void setPreviousRun(LocalDateTime previousRun) {
		this.previousRun = previousRun;
		show();
	}

	private void show() {
		if (isDisposed()) {
			return;
		}
		// Nanoseconds divided by 1e9 give seconds with three decimals, so 42 ms prints "0.042
		// sec."; String.format uses the default locale, so the decimal mark may be a comma.
		setText(String.format("%.3f sec.", duration.toNanos() / 1_000_000_000.0));
		StringBuilder tip = new StringBuilder("Query duration");
		if (finishedAt != null) {
			tip.append("\nFinished at ").append(TIME.format(finishedAt));
		}
		if (previousRun != null) {
			tip.append("\nPrevious run at ").append(TIME.format(previousRun));
		}
		setToolTipText(tip.toString());
		// Re-laying out the parent lets the label widen as the text grows, e.g. from 9.999 to
		// 10.000 sec.
		if (getParent() != null) {
			getParent().layout(true);
		}
	}
}
