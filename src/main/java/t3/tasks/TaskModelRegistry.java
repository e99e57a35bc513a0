/*
 * Keeps one pending timer per scheduled task, all fired by a single background thread.
 * scheduleTasks cancels every timer and plans each registry task again. The first time it is
 * called, it also subscribes to registry changes, so every later save or removal replans
 * everything. When a timer fires, run executes the task if it is idle and allowed, then replans
 * only that task, so each id keeps at most one pending timer.
 */
package t3.tasks;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.NamedThread;
import task.model.LicenseTier;
import task.model.ManagedJob;

/**
 * Starts the saved tasks that have a schedule: each is run at its next time, then planned again;
 * the plan follows when tasks are saved or removed.
 */
public final class TaskModelRegistry {

    private static final TaskModelRegistry INSTANCE = new TaskModelRegistry();

    /**
     * One thread fires all timers, one after another.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(NamedThread.factory("task-scheduler"));
    /**
     * Holds the pending timer for each task id. scheduleTasks clears and refills it, and run
     * replaces a single entry.
     */
    private final Map<UUID, ScheduledFuture<?>> planned = new ConcurrentHashMap<>();
    /**
     * Read and set only inside the synchronized scheduleTasks, so the registry listener is added
     * once.
     */
    private boolean listening;

    private TaskModelRegistry() {
    }

    public static TaskModelRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the saved tasks.
     */
    public void loadTasks() {
        List<ManagedJob> tasks = TaskRegistry.getInstance().getTasks();
        Logger.info("{} saved tasks", tasks.size());
    }

    /**
     * Plans the next run of every scheduled task, and plans again whenever the tasks change.
     */
    public synchronized void scheduleTasks() {
        if (!listening) {
            listening = true;
            TaskRegistry.getInstance().addListener(this::scheduleTasks);
        }
        // cancel(false) drops timers that have not fired yet but doesn't interrupt a run already
        // under way on the scheduler thread.
        planned.values().forEach(future -> future.cancel(false));
        planned.clear();
        for (ManagedJob task : TaskRegistry.getInstance().getTasks()) {
            plan(task);
        }
    }

    private void plan(ManagedJob task) {
        LicenseTier schedule = task.getLicenseTier();
        if (schedule == null || task.getId() == null) {
            return;
        }
        if (!AppRuntime.hasFeature(Feature.TASK_SCHEDULING)) {
            // the edition lacks scheduling: the task still runs by hand, not on its schedule
            Logger.info("Task '{}' is not planned: {} is not available in this edition", task.getName(),
                    Feature.TASK_SCHEDULING.getFeature());
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = schedule.nextRunAfter(now);
        if (next == null) {
            return;
        }
        // Clamped at zero, so a next time already past runs at once. For example, a next time 1.5
        // s ago gives -1500 ms, which is scheduled as 0.
        long delay = Math.max(0, Duration.between(now, next).toMillis());
        planned.put(task.getId(), scheduler.schedule(() -> run(task.getId()), delay, TimeUnit.MILLISECONDS));
        Logger.info("Task '{}' planned for {}", task.getName(), next);
    }

    private void run(UUID id) {
        // Looked up again by id, because the task may have been replaced or removed since its
        // timer was set.
        ManagedJob task = TaskRegistry.getInstance().find(id, null);
        if (task == null) {
            return;
        }
        try {
            if (!task.isRunning() && task.canRun()) {
                Logger.info("Running scheduled task '{}'", task.getName());
                task.execute(false);
            }
        } catch (RuntimeException e) {
            Logger.error(e, "Scheduled task '{}' failed", task.getName());
        }
        // Takes the same lock as scheduleTasks, so a full replan and this single replan can't
        // interleave.
        synchronized (this) {
            ScheduledFuture<?> previous = planned.remove(id);
            if (previous != null) {
                previous.cancel(false);
            }
            ManagedJob current = TaskRegistry.getInstance().find(id, null);
            if (current != null) {
                plan(current);
            }
        }
    }
}
