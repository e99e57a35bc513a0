/*
 * Base of a migration tab that connects its job to a task editor support object, which drives the
 * header's run and save. A saved job, meaning the registry's own instance, is edited as a
 * duplicate; any other job is edited in place. Subclasses build their controls, call buildHeader,
 * report edits through markDirty, and supply validate and run. They also supply updateJob where
 * their controls don't write to the job.
 */
package t3.eldanex.gui.editors;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.DataTabManager;
import app.utils.connman.Connection;
import t3.task.feature.FeatureGate;
import t3.tasks.TaskRegistry;
import t3.tasks.editor.TaskEditorSupport;
import t3.tasks.editor.TaskEditorSupportBuilder;
import t3.tasks.editor.TaskEditorView;
import t3.tasks.editor.TaskHeaderBuilder;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.TabItemRef;
import task.model.ManagedJob;

/**
 * The tab of a SQL migration (to or from SQL), with the task header (run, save): a saved task is
 * edited as a copy, which saving replaces; while there are unsaved changes the tab's title is marked
 * and closing asks first.
 *
 * @param <J> the migration task
 */
public abstract class MigrationTab<J extends ManagedJob> extends DocumentTab implements TaskEditorView
{
	protected final J working;
	protected final TabItemRef tabItem;
	protected final TaskEditorSupport support;
	protected boolean dirty;

	@SuppressWarnings("unchecked")
	protected MigrationTab(Composite parent, ClosableTab tab, J job, Connection connection, FeatureGate feature)
	{
		super(parent, SWT.NONE, connection);
		// Identity check: only the very instance the registry holds under this id counts as saved,
		// so an unsaved job or another object with the same id gives false.
		boolean saved = TaskRegistry.getInstance().find(job.getId(), null) == job;
		// A saved task is edited as a copy; saving replaces the saved one.
		this.working = saved ? (J) job.duplicate() : job;
		this.tabItem = new TabItemRef(tab);
		// Id and name go to the support only for a saved task; an unsaved one gets null for both.
		this.support = new TaskEditorSupportBuilder()
			.taskId(saved ? job.getId() : null)
			.taskName(saved ? job.getName() : null)
			.feature(feature)
			.validator(this::validate)
			.shell(parent.getShell())
			.taskFactory((BiFunction<String, Boolean, J>) (name, isNew) -> {
				// Pulls the tab's state into the working job first, then returns a renamed
				// duplicate, so the name given at save time goes only to the copy.
				updateJob();
				J copy = (J) working.duplicate();
				copy.setName(name);
				return copy;
			})
			.onSaved((Consumer<ManagedJob>) savedTask -> {
				ClosableTab item = tabItem.getTabItem();
				if (item != null && !item.isDisposed())
				{
					// Setting the plain name also drops the "*" that markDirty put in front of the
					// title.
					item.setText(savedTask.getName());
				}
				dirty = false;
				DataTabManager.getInstance().registerTab(this, savedTask.getId());
			})
			.onRun(this::run)
			.dirty(() -> dirty)
			.closeHandler((Function<Boolean, Boolean>) confirmed -> confirmed || confirmClose())
			.tabItem(tabItem)
			.summary(() -> {
				// Pulls the tab's state in first so the one-item summary describes what the tab
				// shows.
				updateJob();
				return List.of(working.getDescription());
			})
			.build();
	}

	/** The problems that keep the task from running; empty when there are none. */
	protected abstract List validate();

	/** Runs the task as the tab shows it. */
	protected abstract void run();

	/** Writes what the tab shows into the task, where the tab doesn't edit the task directly. */
	protected void updateJob()
	{
	}

	/** Lays the tab out in one column, the task header with the title first. */
	protected void buildHeader(String title)
	{
		setLayout(new GridLayout(1, false));
		// The header becomes the first row only if this is called before the subclass adds its own
		// controls.
		Composite header = new Composite(this, SWT.NONE);
		header.setLayout(new GridLayout(1, false));
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		new TaskHeaderBuilder().standard().title(title).create(header, SWT.NONE, support).setFooterVisible(true);
	}

	/** The task was edited. */
	public void markDirty()
	{
		// Only the first edit changes the title; the startsWith check keeps a title that already
		// has the star from getting a second one.
		if (!dirty)
		{
			dirty = true;
			ClosableTab item = tabItem.getTabItem();
			if (item != null && !item.isDisposed() && !item.getText().startsWith("*"))
			{
				item.setText("*" + item.getText());
			}
		}
		// Runs on every edit, not just the first, so the support hears about each change.
		support.fireChanged();
	}

	@Override
	public TaskEditorSupport getImportDialog()
	{
		return support;
	}

	@Override
	public boolean confirmClose()
	{
		// Asks only when there are unsaved changes; a clean tab closes at once.
		return !dirty || MessageDialogs.confirmOk(getShell(), "Close Migration",
			"The migration has unsaved changes. Close it anyway?");
	}
}
