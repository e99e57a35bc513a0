/*
 * Base of every saved task. It owns the identity, name, schedule, folder and working-copy link,
 * and the run flags that JobOperations.run sets around each run. Subclasses add their settings by
 * extending toMap and reading them back in their map constructor, and they supply the type,
 * description, editor, execution and tab descriptor. The type also drives the icon and the status
 * kind. Copies can go through the same map, since toMapWithoutId leaves the id out.
 */
package task.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.widgets.Shell;

import t3.sharing.TaskKind;
import t3.task.feature.FeatureGate;
import t3.utils.gui.icons.IconKey;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * A saved task (export, import, compare, migration, masking, script...): its identity, name, optional schedule,
 * run state and what the task list needs to show and launch it.
 */
public abstract class ManagedJob
{
	private final UUID id;
	private String name;
	private LicenseTier licenseTier;
	private ManagedJob source;
	private UUID groupId;

	/**
	 * Not part of the saved state. They are set from inside the run's payload, which may run on a
	 * different thread from the code that reads them.
	 */
	private transient volatile boolean running;
	private transient volatile boolean finished;

	protected ManagedJob(String name)
	{
		this.id = UUID.randomUUID();
		this.name = name;
	}

	/**
	 * Restores the identity written by toMap; a missing id gives the task a new one.
	 */
	protected ManagedJob(Map map)
	{
		Object savedId = map.get("id");
		// Accepts a UUID or its string form, which is how toMap writes it.
		this.id = savedId instanceof UUID ? (UUID) savedId : savedId != null ? UUID.fromString(savedId.toString()) : UUID.randomUUID();
		// A name of any type other than String fails the cast with ClassCastException.
		this.name = (String) map.get("name");
		Object tier = map.get("schedule");
		// The schedule is stored as the LicenseTier object itself, not as text; anything else in
		// the entry leaves the task unscheduled.
		this.licenseTier = tier instanceof LicenseTier ? (LicenseTier) tier : null;
		Object group = map.get("groupId");
		this.groupId = group instanceof UUID ? (UUID) group : group != null ? UUID.fromString(group.toString()) : null;
	}

	/**
	 * The task list folder the task is saved in, or null for the top level.
	 */
	public UUID getGroupId()
	{
		return groupId;
	}

	public void setGroupId(UUID groupId)
	{
		this.groupId = groupId;
	}

	public UUID getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The schedule the task runs on, or null when it only runs by hand.
	 */
	public LicenseTier getLicenseTier()
	{
		return licenseTier;
	}

	public void setLicenseTier(LicenseTier licenseTier)
	{
		this.licenseTier = licenseTier;
	}

	/**
	 * The saved task this one is a working copy of, or null.
	 */
	public ManagedJob getSource()
	{
		return source;
	}

	public void setSource(ManagedJob source)
	{
		this.source = source;
	}

	public boolean isRunning()
	{
		return running;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void markStarted()
	{
		running = true;
		// A new run clears finished left over from an earlier run.
		finished = false;
	}

	/** A run of this task ended: it is idle again, so a saved task that ran loads and runs again. */
	public void markFinished()
	{
		running = false;
	}

	/**
	 * Only tasks that can be saved can be opened again in their editor.
	 */
	public boolean isLoadable()
	{
		return isSaveable();
	}

	/**
	 * A running task is not edited under its runner's feet.
	 */
	public boolean isEditable()
	{
		// True again once markFinished runs, whatever the outcome of the run.
		return !running;
	}

	public boolean canRun()
	{
		return true;
	}

	public boolean isSaveable()
	{
		return true;
	}

	/**
	 * The connections the task reads or writes; none unless the task says so.
	 */
	public List getConnectionIds()
	{
		return List.of();
	}

	public boolean confirmExecution(Shell parent)
	{
		return true;
	}

	public boolean confirmScheduling(Shell parent)
	{
		return true;
	}

	/**
	 * The task list icon, chosen by the kind of task.
	 */
	public IconKey getIcon()
	{
		FeatureGate type = getTaskType();
		// No type means no icon, as does any type not listed below.
		if (type == null)
			return null;
		return switch (type)
		{
			case FOLDER -> IconKey.LocalFolder;
			case EXPORT -> IconKey.TaskExport;
			case JSON_IMPORT, CSV_IMPORT, SQL_IMPORT, COLLECTION_IMPORT, BSON_FOLDER_IMPORT, BSON_ARCHIVE_IMPORT -> IconKey.TaskImport;
			case DATA_MASKING -> IconKey.DataMasking;
			case INTELLISHELL_SCRIPT -> IconKey.IntelliShell;
			case DCS -> IconKey.DCS;
			case RESCHEMA -> IconKey.Reschema;
			case MIGRATION_TO_SQL, MIGRATION_FROM_SQL -> IconKey.SQLMigration;
			default -> null;
		};
	}

	/**
	 * What the task saves; subclasses add their settings to this map.
	 */
	protected Map toMap()
	{
		Map map = new HashMap();
		// The id is written as a string and the schedule as the object. A missing schedule or
		// folder leaves no key, which the map constructor reads back as null.
		map.put("id", id.toString());
		map.put("name", name);
		if (licenseTier != null)
			map.put("schedule", licenseTier);
		if (groupId != null)
			map.put("groupId", groupId.toString());
		return map;
	}

	/**
	 * What the task saves, without its id: a copy made from it gets an id of its own.
	 */
	protected Map toMapWithoutId()
	{
		Map map = toMap();
		// The map constructor then finds no id and draws a random one.
		map.remove("id");
		return map;
	}

	public abstract ManagedJob duplicate();

	public abstract FeatureGate getTaskType();

	/**
	 * The kind shown with the task's run state; the task's type unless the task says otherwise.
	 */
	public TaskKind getStatusType()
	{
		return getTaskType();
	}

	public abstract String getDescription();

	public abstract void launchEditor(Connection connection);

	public abstract void execute(boolean synchronous);

	public abstract TabDescriptorBase createPresenter();
}
