/*
 * Models one entry of the operations list on top of Operation, adding styled subtitle and detail
 * lines, done and error handlers, and display options that fold "done/total" into the title,
 * subtitle or message. A Builder collects the parts and, when a parent is given, adds the new
 * progress under it at build time. attach ties the entry to a DocsTask: cancelling the entry
 * cancels the task, and the task's future moves the entry to done, cancelled or failed.
 * setProgress and complete move a queued entry to running and then to finished.
 */
package t3.utils.progress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;

import app.utils.docsview.DocsTask;
import t3.utils.jobs.JobStatus;
import t3.utils.operations.Operation;

/**
 * The progress of a background task as shown in the operations list: a title, subtitle and detail
 * lines, the steps done, and handlers run when the attached tasks end. Built with
 * {@link ProgressFactory#builder()}; a progress with a parent is listed under it.
 */
public class Progress extends Operation {

    private final StyledString styledSubtitle;
    private final List<StyledString> details;
    private final Set<ProgressOptions> options;
    private final Function onDone;
    private final Consumer<Throwable> onError;
    /**
     * Volatile because it may be written and read on different threads; the shown code only ever
     * sets it to true.
     */
    private volatile boolean secondary;

    Progress(String title, StyledString subtitle, List<StyledString> details, Set<ProgressOptions> options,
            Function onDone, Consumer<Throwable> onError) {
        super(title, null);
        this.styledSubtitle = subtitle;
        this.details = details;
        this.options = options;
        this.onDone = onDone;
        this.onError = onError;
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();
        // With PROGRESS_IN_TITLE, a title "Copy" and 1 of 3 steps done gives "Copy(1/3)"; with no
        // total yet the title stays plain.
        if (options.contains(ProgressOptions.PROGRESS_IN_TITLE) && getTotal() > 0) {
            return title + "(" + getDone() + "/" + getTotal() + ")";
        }
        return title;
    }

    @Override
    public String getSubtitle() {
        // The styled subtitle's text wins over a plain one set on Operation; " (1/3)" is appended
        // only when there is a subtitle and a positive total.
        String subtitle = styledSubtitle != null ? styledSubtitle.getString() : super.getSubtitle();
        if (subtitle != null && options.contains(ProgressOptions.ADD_PROGRESS_AT_END) && getTotal() > 0) {
            return subtitle + " (" + getDone() + "/" + getTotal() + ")";
        }
        return subtitle;
    }

    public StyledString getStyledSubtitle() {
        return styledSubtitle;
    }

    public List<StyledString> getDetails() {
        // A read-only view of the list the builder copied, so callers cannot add lines.
        return Collections.unmodifiableList(details);
    }

    public boolean hasOption(ProgressOptions option) {
        return options.contains(option);
    }

    /**
     * Follows the task: cancelling the progress cancels it, and when it ends the progress is done
     * (after the done handler) or failed (after the error handler).
     */
    public void attach(DocsTask task) {
        setCancelHandler(task::cancel);
        // A queued progress moves to running as soon as a task is attached.
        if (getStatus() == JobStatus.QUEUED) {
            start();
        }
        task.getFuture().whenComplete((count, error) -> {
            if (error == null) {
                if (onDone != null) {
                    // onDone receives the task's result and runs before complete(), so the entry
                    // is still unfinished while it runs.
                    onDone.apply(count);
                }
                complete();
                return;
            }
            // Failures may arrive wrapped in CompletionException; the cause is unwrapped so the
            // message shown is the task's own.
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            // A cancellation, whether reported through the exception or by the task itself, ends
            // as CANCELLED rather than FAILED.
            if (cause instanceof CancellationException || task.isCancelled()) {
                setStatus(JobStatus.CANCELLED);
            } else {
                // When the cause has no message, its toString is shown instead.
                fail(cause.getMessage() != null ? cause.getMessage() : cause.toString());
            }
            // onError runs for a cancellation as well as for a failure, and receives the unwrapped
            // cause.
            if (onError != null) {
                onError.accept(cause);
            }
        });
    }

    /** Marks a progress that only prepares the main work (e.g. reading a collection before copying it). */
    public void markSecondary() {
        secondary = true;
        changed();
    }

    public boolean isSecondary() {
        return secondary;
    }

    @Override
    public void setProgress(int done, int total) {
        // The first reported step starts a queued progress.
        if (getStatus() == JobStatus.QUEUED) {
            start();
        }
        super.setProgress(done, total);
        if (!options.contains(ProgressOptions.NO_PROGRESS_MESSAGE_IN_DESCRIPTION)) {
            // For example, done 2 and total 5 give the message "2 of 5".
            setMessage(done + " of " + total);
        }
    }

    /** All steps are done. */
    public void complete() {
        // Returning early keeps a cancelled, failed or already completed progress in that state.
        if (isFinished()) {
            return;
        }
        if (getTotal() > 0) {
            // Fills the count up to the total so a bar shows full; with no total the count is left
            // as it is.
            super.setProgress(getTotal(), getTotal());
        }
        if (!options.contains(ProgressOptions.NO_DONE_MESSAGE_IN_DESCRIPTION)) {
            setMessage("Done");
        }
        finish();
    }

    /** Builds a progress; see {@link ProgressFactory#builder()}. */
    public static final class Builder {
        /**
         * Defaults to "" so a built progress never gets a null title from the builder.
         */
        private String title = "";
        private StyledString subtitle;
        private final List<StyledString> details = new ArrayList<>();
        private final Set<ProgressOptions> options = EnumSet.noneOf(ProgressOptions.class);
        private Progress parent;
        private Function onDone;
        private Consumer<Throwable> onError;

        Builder() {
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder subtitle(StyledString subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder details(StyledString... details) {
            this.details.addAll(Arrays.asList(details));
            return this;
        }

        public Builder options(ProgressOptions... options) {
            this.options.addAll(Arrays.asList(options));
            return this;
        }

        /** The progress is listed under the parent. */
        public Builder parent(Progress parent) {
            this.parent = parent;
            return this;
        }

        /** Run with the task's result when an attached task ends normally. */
        public Builder onDone(Function onDone) {
            this.onDone = onDone;
            return this;
        }

        /** Run with the error when an attached task fails. */
        public Builder onError(Consumer<Throwable> onError) {
            this.onError = onError;
            return this;
        }

        public Progress build() {
            // Details and options are copied, so later calls on the builder do not change a built
            // progress.
            Progress progress = new Progress(title, subtitle, new ArrayList<>(details),
                    options.isEmpty() ? EnumSet.noneOf(ProgressOptions.class) : EnumSet.copyOf(options), onDone, onError);
            if (parent != null) {
                // The child is added to its parent when it is built, before any task is attached.
                parent.addChild(progress);
            }
            return progress;
        }
    }
}
