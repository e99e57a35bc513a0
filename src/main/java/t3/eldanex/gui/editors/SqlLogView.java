/*
 * A log page that shows a session's messages in a three-column table, with errors in red and a
 * progress line above. setSession moves the count listener from the old session's log to the new
 * one. While the session is open, it also starts a 500 ms timer chain in follow that refreshes the
 * page until the session closes or the page is disposed. Log counts are passed to the callback
 * that setOnCountChanged installed.
 */
package t3.eldanex.gui.editors;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.sqlexport.ExportMetrics;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;

/**
 * A log page of the SQL preview: the progress of the run and its messages (time, level, text).
 * While the run goes on, the page follows its log.
 */
class SqlLogView extends Composite
{
	/**
	 * The system zone is attached so times print as local clock time, e.g. 14:03:07.250.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
	private static final int FOLLOW_MS = 500;

	private final Label metricsLabel;
	private final TableViewer viewer;
	private SqlRecordSession session;
	private Supplier<ExportMetrics> metrics;
	private Consumer<Long> onCountChanged;
	/**
	 * Kept in one field so the same object can be removed from the log it was added to.
	 */
	private final Consumer<Long> countListener = this::countChanged;
	/**
	 * True while a timer chain is pending; it keeps setSession from starting a second chain.
	 */
	private boolean following;

	SqlLogView(Composite parent, int style)
	{
		super(parent, style);
		setLayout(new GridLayout(1, false));
		metricsLabel = new Label(this, SWT.NONE);
		metricsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		column("Time", 100, message -> TIME.format(message.time()));
		column("Level", 80, message -> message.level().name());
		column("Message", 600, SqlRecordSession.Message::text);
		// Removes the listener from the session's log when the page goes away.
		addDisposeListener(e -> detach());
	}

	private void column(String title, int width, java.util.function.Function<SqlRecordSession.Message, String> text)
	{
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return text.apply((SqlRecordSession.Message) element);
			}

			@Override
			public Color getForeground(Object element)
			{
				// Only ERROR lines get a color; null keeps the table's default.
				return ((SqlRecordSession.Message) element).level() == SqlRecordSession.Level.ERROR
					? getDisplay().getSystemColor(SWT.COLOR_RED) : null;
			}
		});
	}

	/** Shows the session's log and progress; the page follows the log while the session is open. */
	void setSession(SqlRecordSession newSession, Supplier<ExportMetrics> newMetrics)
	{
		// Stops listening to the previous session before the field is replaced.
		detach();
		this.session = newSession;
		this.metrics = newMetrics;
		if (session != null)
		{
			session.getLog().addCountListener(countListener);
			// A running chain is not restarted; follow reads the session field, so it moves on to
			// the new session.
			if (!session.isClosed() && !following && !isDisposed())
			{
				following = true;
				getDisplay().timerExec(FOLLOW_MS, this::follow);
			}
		}
		if (!isDisposed())
		{
			// Posted rather than run now, so the first refresh comes after the current event;
			// reset shows the list from the top.
			getDisplay().asyncExec(() -> refresh(true));
		}
	}

	private void detach()
	{
		if (session != null)
		{
			session.getLog().removeCountListener(countListener);
		}
	}

	/** Told the number of messages whenever the log grows. */
	void setOnCountChanged(Consumer<Long> onCountChanged)
	{
		this.onCountChanged = onCountChanged;
	}

	private void countChanged(Long count)
	{
		if (onCountChanged != null)
		{
			onCountChanged.accept(count);
		}
	}

	private void follow()
	{
		if (isDisposed())
		{
			following = false;
			return;
		}
		refresh(false);
		// Reschedules itself every 500 ms while the session is open; once it closes or is cleared,
		// it clears the flag and refreshes a last time.
		if (session != null && !session.isClosed())
		{
			getDisplay().timerExec(FOLLOW_MS, this::follow);
		}
		else
		{
			following = false;
			refresh(false);
		}
	}

	/** Shows the log again; with reset the list starts at the top, otherwise at the newest message. */
	void refresh(boolean reset)
	{
		if (isDisposed())
		{
			return;
		}
		List<SqlRecordSession.Message> messages = session == null ? List.of() : session.getLog().getMessages();
		viewer.setInput(messages.toArray());
		ExportMetrics current = metrics == null ? null : metrics.get();
		// Without metrics, or when they return null, the label counts messages instead, e.g. "3
		// message(s)".
		metricsLabel.setText(current == null ? messages.size() + " message(s)" : current.describe());
		if (!reset && !messages.isEmpty())
		{
			// Scrolls to the newest message: with 3 messages, item index 2 is shown.
			viewer.getTable().showItem(viewer.getTable().getItem(messages.size() - 1));
		}
		layout(true, true);
	}
}
