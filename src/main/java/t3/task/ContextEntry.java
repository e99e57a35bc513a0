/*
 * Wraps a ManagedJob so the task tree can show it by name and compare entries by job id. Its
 * static helpers ask before deleting tasks and read a new task name.
 */
package t3.task;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.MessageDialogs;
import task.model.ManagedJob;

/**
 * A saved task as the resource tree lists it, with the prompts for deleting and renaming tasks.
 */
public final class ContextEntry {

    private final ManagedJob job;

    public ContextEntry(ManagedJob job) {
        this.job = job;
    }

    public ManagedJob getJob() {
        return job;
    }

    public UUID getId() {
        return job.getId();
    }

    public String getName() {
        return job.getName();
    }

    /** Asks whether the entries should be deleted. */
    public static boolean confirmDelete(List<ContextEntry> entries, Shell shell) {
        // A single entry is named; any other count is shown as a number, so three entries give "3
        // tasks".
        String what = entries.size() == 1 ? "the task \"" + entries.get(0).getName() + "\"" : entries.size() + " tasks";
        return MessageDialogs.confirmOk(shell, "Delete task", "Are you sure you want to delete " + what + "?");
    }

    /** Asks for a new name of the entry; null when the prompt is cancelled. */
    public static String promptForName(ContextEntry entry, Shell shell) {
        InputDialog dialog = new InputDialog(shell, "Rename task", "Enter the new name of the task", entry.getName(),
                text -> text == null || text.isBlank() ? "The name must not be empty" : null);
        // The value is stripped, so "  Nightly  " returns "Nightly".
        return dialog.open() == IDialogConstants.OK_ID ? dialog.getValue().strip() : null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality by job id lets the entries that TaskRepository builds anew on each listing
        // match earlier entries for the same task.
        return o instanceof ContextEntry other && Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
