/*
 * Checks saved tasks in TaskRegistry: they survive a fresh read of the index, a broken file comes
 * back as UnloadableTask, and the Tasks view, the Load task dialog and the feature checks behave
 * as expected; the schedule rules are checked as well. The window is opened once, with a
 * "tasks.items" collection of two documents selected. Each test saves its tasks into the global
 * registry and removes them in finally, so a later test sees only its own tasks. exportTask builds
 * the export job that most tests use. Feature checks are answered through w.withDialogs, which
 * returns the texts of the dialogs shown; the tests expect the first to start with "Feature not
 * available".
 */
package t3.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.StandInWindow;
import app.utils.AppDirectories;
import t3.task.feature.FeatureGate;
import t3.tasks.model.TaskState;
import t3.utils.export.exporter.gui.ExportTab;
import t3.utils.export.importer.JsonImportTab2;
import t3.utils.export.wizard.LoadTaskDialog;
import task.model.ExportJob;
import task.model.JsonImportJob;
import task.model.LicenseTier;
import task.model.ManagedJob;
import task.model.ScheduleFrequency;
import task.model.UnloadableTask;

/**
 * Issue 18: saved tasks (kept between sessions), the Tasks view that runs them, loading a task into
 * its editor, and the schedule rules.
 */
class TasksTest {

    /**
     * A fresh folder for each test, holding output files and, in one test, a separate index.
     */
    @TempDir
    Path folder;

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void window() throws Exception {
        w = StandInWindow.openInTempHome();
        // Two documents, n 1 and n 2; the export checks below expect two lines in the written
        // file, one for each.
        try (MongoClient client = MongoClients.create(w.server.getUri())) {
            client.getDatabase("tasks").getCollection("items").insertMany(
                    List.of(new Document("n", 1), new Document("n", 2)));
        }
        w.selectCollection("tasks", "items");
    }

    /**
     * An export job over the shared window's connection on tasks.items, writing to file; the job
     * is not yet saved.
     */
    private ExportJob exportTask(String name, Path file) {
        ExportJob job = new ExportJob(name);
        job.setConnectionId(w.connection.getId());
        job.setDatabase("tasks");
        job.setCollection("items");
        job.setFile(file.toString());
        return job;
    }

    /**
     * Job 1: a saved task (what Save task stores, behind its Pro-edition check) is still there with
     * its settings after a restart; a task whose file can't be read comes back as UnloadableTask.
     */
    @Test
    void savedTasksSurviveARestartAndUnreadableOnesAreKept() throws Exception {
        ExportJob job = exportTask("Nightly export", folder.resolve("nightly.json"));
        ExportJob broken = exportTask("Broken export", folder.resolve("broken.json"));
        TaskRegistry.getInstance().save(job, null);
        TaskRegistry.getInstance().save(broken, null);
        try {
            // Task files sit next to the index in a folder named tasks, one per task, named by its
            // id plus .xml; this is the path the next line overwrites.
            Path index = AppDirectories.resolveAppDataFile("tasks.xml");
            // Replaces the broken task's file with text that is not well-formed XML.
            Files.writeString(index.resolveSibling("tasks").resolve(broken.getId() + ".xml"), "<not-a-task");

            // A new registry over the same index stands for a restart: it reads from disk and not
            // from the singleton's memory.
            TaskRegistry restarted = new TaskRegistry(index);
            ManagedJob read = restarted.find(job.getId(), null);
            assertInstanceOf(ExportJob.class, read);
            assertEquals("Nightly export", read.getName());
            assertEquals(job.getFile(), ((ExportJob) read).getFile());
            assertEquals(job.getConnectionId(), ((ExportJob) read).getConnectionId());
            // Looked up by name with a null id; it keeps its name and id although its own file
            // can't be read.
            ManagedJob unreadable = restarted.find(null, "Broken export");
            assertInstanceOf(UnloadableTask.class, unreadable);
            assertEquals("Broken export", unreadable.getName());
            assertEquals(broken.getId(), unreadable.getId());
        } finally {
            // Removed from the global registry even on failure, so later tests don't list these
            // tasks.
            TaskRegistry.getInstance().remove(job.getId());
            TaskRegistry.getInstance().remove(broken.getId());
        }
    }

    /** Job 1: with the index unreadable at start, saving a task leaves the saved task files on disk. */
    @Test
    void aTaskSavedOverAnUnreadableIndexKeepsTheOtherTaskFiles() throws Exception {
        // A separate index in the test folder, so the app's own index is left alone.
        Path index = folder.resolve("tasks.xml");
        TaskRegistry before = new TaskRegistry(index);
        ExportJob first = exportTask("First export", folder.resolve("first.json"));
        ExportJob second = exportTask("Second export", folder.resolve("second.json"));
        before.save(first, null);
        before.save(second, null);
        // Corrupts the index after the first two tasks have been saved.
        Files.writeString(index, "<not-a-task-list");

        // A registry started over the unreadable index saves a third task; the two older task
        // files must still be on disk afterwards.
        new TaskRegistry(index).save(exportTask("Third export", folder.resolve("third.json")), null);
        assertTrue(Files.exists(folder.resolve("tasks").resolve(first.getId() + ".xml")), "first task file deleted");
        assertTrue(Files.exists(folder.resolve("tasks").resolve(second.getId() + ".xml")), "second task file deleted");
    }

    /**
     * Job 1: File &gt; Load task on a JSON import tab asks for the Tasks licence (declined: nothing opens); behind
     * that check its dialog lists the saved JSON import tasks and Load opens the chosen one.
     */
    @Test
    void loadTaskOpensTheChosenTaskInItsEditor() {
        JsonImportJob saved = new JsonImportJob("Saved JSON import", null);
        // Saved in the global registry so that the Load task dialog lists it.
        TaskRegistry.getInstance().save(saved, null);
        AppWindow window = w.window;
        JsonImportTab2 editor = JsonImportTab2.createWithTarget(window.getTabFolder().getTabContainer(),
                window.getTabFolder().createTab(window.getTabFolder().getTabContainer()), null, "tasks", "items");
        try {
            int before = StandInWindow.findAll(w.shell, JsonImportTab2.class, x -> true).size();
            // loadTask meets the feature check, which is declined; exactly one dialog shows, and
            // its text starts with "Feature not available".
            List<String> seen = w.withDialogs(() -> editor.loadTask());
            assertEquals(1, seen.size(), seen.toString());
            assertTrue(seen.get(0).startsWith("Feature not available"), seen.toString());
            // Opens the dialog directly, as it opens behind the check; it must hand back the very
            // same saved object.
            assertSame(saved, loadInDialog(FeatureGate.JSON_IMPORT, saved));
            // Opening the task adds one more JSON import tab, named after the task.
            saved.launchEditor(null);
            w.pump();
            List<JsonImportTab2> tabs = StandInWindow.findAll(w.shell, JsonImportTab2.class, x -> true);
            assertEquals(before + 1, tabs.size());
            assertTrue(List.of(window.getTabFolder().getTabContainer().getItems()).stream()
                    .anyMatch(tab -> "Saved JSON import".equals(tab.getText())));
            // The newest tab is the one just opened, so it is the one disposed.
            tabs.get(tabs.size() - 1).dispose();
        } finally {
            editor.dispose();
            TaskRegistry.getInstance().remove(saved.getId());
        }
    }

    /** File &gt; Load task's dialog, as it opens behind its Tasks check: picks the task and clicks Load if enabled. */
    private static ManagedJob loadInDialog(FeatureGate type, ManagedJob task) {
        // code starts at -1, so if the dialog never returns OK the helper gives null. The second
        // lambda runs on the open dialog's shell and finds the row whose data is the task itself,
        // compared by identity. It selects that row and fires Selection, and it presses Load only
        // when Load is enabled, so a task that can't be loaded leads to null.
        LoadTaskDialog dialog = new LoadTaskDialog(w.shell, type);
        int[] code = {-1};
        w.withDialogs(() -> code[0] = dialog.open(), shell -> {
            Tree tree = StandInWindow.find(shell, Tree.class, x -> true);
            TreeItem item = List.of(tree.getItems()).stream().filter(i -> i.getData() == task).findFirst().orElseThrow();
            tree.setSelection(item);
            tree.notifyListeners(SWT.Selection, selectionOf(item));
            if (StandInWindow.find(shell, Button.class, b -> b.getText().equals("Load")).isEnabled()) {
                StandInWindow.press(shell, "Load");
            }
        });
        return code[0] == Window.OK ? dialog.getLoadedItem() : null;
    }

    /**
     * event.item is set because tree selection listeners read the chosen item from the event.
     */
    private static Event selectionOf(TreeItem item) {
        Event event = new Event();
        event.item = item;
        return event;
    }

    /**
     * Jobs 1 and 2: File &gt; Open Tasks lists the saved tasks; Open shows an export task in its export tab, where
     * File &gt; Save &gt; Save task and Save task as ask for the Tasks licence (declined: the task stays as saved). The
     * view's "Run now" runs it and it writes the task's file; after the run File &gt; Load task loads it again; the task
     * store read again holds the task as saved.
     */
    @Test
    void exportTabSavedAsTaskIsListedRunsAndIsKept() throws Exception {
        Path file = folder.resolve("before-edit.json");
        ExportJob job = exportTask("Export from the Tasks view", file);
        TaskRegistry.getInstance().save(job, null);
        AppWindow window = w.window;
        // The window's current tab state serves as the Tasks view in this test; it is disposed in
        // finally.
        TaskState view = window.getCurrentTabState();
        ExportTab tab = null;
        try {
            w.pump();
            Tree tree = StandInWindow.find(view, Tree.class, x -> true);
            // The row is found by identity of its data with the saved job, and its first column
            // must show the task's name.
            TreeItem item = List.of(tree.getItems()).stream().filter(i -> i.getData() == job).findFirst()
                    .orElseThrow(() -> new AssertionError("the task is not listed"));
            assertEquals("Export from the Tasks view", item.getText(0));
            tree.setSelection(item);
            menuItem(tree.getMenu(), "Open").notifyListeners(SWT.Selection, new Event());
            w.pump();
            // The reduce keeps the last ExportTab found, the one that Open just created.
            tab = StandInWindow.findAll(w.shell, ExportTab.class, x -> true).stream().reduce((a, b) -> b).orElseThrow();
            // Points the tab at another file; since both saves below are declined, the registry
            // must keep the original path.
            StandInWindow.after(tab, "File", Text.class).setText(folder.resolve("from-view.json").toString());
            // The task count before the declined Save task as, which must leave it unchanged.
            int saved = TaskRegistry.getInstance().getTasks().size();
            List<String> seen = w.withDialogs(() -> menuItem(fileMenu("Save"), "Save task as").notifyListeners(SWT.Selection, new Event()));
            assertTrue(!seen.isEmpty() && seen.get(0).startsWith("Feature not available"), seen.toString());
            assertEquals(saved, TaskRegistry.getInstance().getTasks().size());
            seen = w.withDialogs(() -> menuItem(fileMenu("Save"), "Save task").notifyListeners(SWT.Selection, new Event()));
            assertTrue(!seen.isEmpty() && seen.get(0).startsWith("Feature not available"), seen.toString());
            // The declined Save task leaves the stored file path as first saved.
            assertEquals(file.toString(), ((ExportJob) TaskRegistry.getInstance().find(job.getId(), null)).getFile());

            tree.setSelection(item);
            MenuItem run = menuItem(tree.getMenu(), "Run now");
            assertTrue(run.getEnabled());
            run.notifyListeners(SWT.Selection, new Event());
            // Waits up to 10 s until the file exists and the job is no longer running.
            assertTrue(w.waitFor(() -> Files.exists(file) && !job.isRunning(), 10000), "the task ran");
            // Two lines, one for each of the two documents in tasks.items.
            assertEquals(2, Files.readAllLines(file).size());
            // The dialog must still load the same job after its run; the message is shown only on
            // failure.
            assertSame(job, loadInDialog(FeatureGate.EXPORT, job), "a task that ran can't be loaded");

            // A fresh registry read from the app's own index shows that the task was kept on disk
            // as saved.
            ManagedJob reloaded = new TaskRegistry(AppDirectories.resolveAppDataFile("tasks.xml")).find(job.getId(), null);
            assertEquals(file.toString(), ((ExportJob) reloaded).getFile());
        } finally {
            if (tab != null) {
                tab.dispose();
            }
            view.dispose();
            TaskRegistry.getInstance().remove(job.getId());
        }
    }

    /**
     * Job 3: a task whose schedule is due is run by the scheduler. Planning it needs the Ultimate edition's task
     * scheduling, so here the planned run is started as the scheduler's timer starts it, off the UI thread.
     */
    @Test
    void dueScheduledTaskRuns() throws Exception {
        Path file = folder.resolve("scheduled.json");
        ExportJob job = exportTask("Scheduled export", file);
        // A one-time run due one second from now.
        job.setLicenseTier(new LicenseTier(ScheduleFrequency.ONCE, LocalDateTime.now().plusSeconds(1), null));
        TaskRegistry.getInstance().save(job, null);
        try {
            TaskModelRegistry scheduler = TaskModelRegistry.getInstance();
            // scheduleTasks runs without the edition; the private planned map, read by reflection,
            // must then lack the job.
            scheduler.scheduleTasks();
            Field planned = TaskModelRegistry.class.getDeclaredField("planned");
            planned.setAccessible(true);
            assertFalse(((Map<?, ?>) planned.get(scheduler)).containsKey(job.getId()), "planned without the edition");

            // The private run(UUID) is invoked by reflection on a new thread, as the timer would
            // start it, off the UI thread. Reflection errors are wrapped in IllegalStateException
            // to leave the lambda, and the wait below then fails after its timeout.
            Method timer = TaskModelRegistry.class.getDeclaredMethod("run", UUID.class);
            timer.setAccessible(true);
            Thread thread = new Thread(() -> {
                try {
                    timer.invoke(scheduler, job.getId());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            thread.start();
            // All three must hold: the thread has ended, the file exists and the job is no longer
            // running.
            assertTrue(w.waitFor(() -> !thread.isAlive() && Files.exists(file) && !job.isRunning(), 10000), "the task ran");
            assertEquals(2, Files.readAllLines(file).size());
        } finally {
            TaskRegistry.getInstance().remove(job.getId());
        }
    }

    /**
     * Finds the top-level menu whose label, with the & mnemonic markers removed, is File, and
     * returns the submenu of its cascade item; it fails when there is no such menu.
     */
    private static Menu fileMenu(String cascade) {
        for (MenuItem top : w.shell.getMenuBar().getItems()) {
            if (top.getText().replace("&", "").equals("File")) {
                return menuItem(top.getMenu(), cascade).getMenu();
            }
        }
        throw new AssertionError("no File menu");
    }

    /**
     * Show is fired first so that a menu which fills its items on show has them. Labels are
     * compared with & removed and with anything after a tab (the accelerator text) dropped, so a
     * label such as "Save &task\tCtrl+S" matches "Save task".
     */
    private static MenuItem menuItem(Menu menu, String text) {
        menu.notifyListeners(SWT.Show, new Event());
        return List.of(menu.getItems()).stream().filter(m -> m.getText().replace("&", "").split("\t")[0].equals(text))
                .findFirst().orElseThrow(() -> new AssertionError("no menu item " + text));
    }

    /**
     * Job 3 (the rules the scheduler plans with; planning itself needs the Ultimate edition's task
     * scheduling): the next run after a time for each frequency.
     */
    @Test
    void scheduleGivesTheNextRunOfEachFrequency() {
        LocalDateTime start = LocalDateTime.of(2025, 1, 31, 12, 0);
        LocalDateTime now = LocalDateTime.of(2025, 3, 5, 13, 0);
        // ONCE gives null once its start has passed, and gives the start itself when asked from
        // one minute before it.
        assertNull(new LicenseTier(ScheduleFrequency.ONCE, start, null).nextRunAfter(now));
        assertEquals(start, new LicenseTier(ScheduleFrequency.ONCE, start, null).nextRunAfter(start.minusMinutes(1)));
        // DAILY keeps the start's time of day, so after 13:00 the next run is 12:00 on the
        // following day.
        assertEquals(LocalDateTime.of(2025, 3, 6, 12, 0), new LicenseTier(ScheduleFrequency.DAILY, start, null).nextRunAfter(now));
        // WEEKLY keeps the start's weekday, a Friday as toString shows; now falls on a Wednesday,
        // so the next run is two days later at 12:00.
        assertEquals(LocalDateTime.of(2025, 3, 7, 12, 0), new LicenseTier(ScheduleFrequency.WEEKLY, start, null).nextRunAfter(now));
        // MONTHLY keeps the start's day of the month, and that day is still ahead in now's month.
        assertEquals(LocalDateTime.of(2025, 3, 31, 12, 0), new LicenseTier(ScheduleFrequency.MONTHLY, start, null).nextRunAfter(now));
        // EVERY counts steps of the duration from the start. Start and now are 33 days and one
        // hour apart; 528 steps of 90 minutes land at 12:00 and step 529 at 13:30, the first run
        // after 13:00.
        assertEquals(LocalDateTime.of(2025, 3, 5, 13, 30),
                new LicenseTier(ScheduleFrequency.EVERY, start, Duration.ofMinutes(90)).nextRunAfter(now));
        // With a zero duration there is no step to take, so no next run is given.
        assertNull(new LicenseTier(ScheduleFrequency.EVERY, start, Duration.ZERO).nextRunAfter(now));
        assertEquals("weekly on Friday at 12:00", new LicenseTier(ScheduleFrequency.WEEKLY, start, null).toString());
    }
}
