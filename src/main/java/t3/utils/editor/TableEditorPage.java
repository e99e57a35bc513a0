/*
 * Declares the single lookup a documents view needs from its editor: the JobRunner for background
 * jobs.
 */
package t3.utils.editor;

import t3.utils.jobs.JobRunner;

/**
 * The editor a documents view works for: it supplies the job runner on which the view's
 * background work (loading, exporting) runs.
 */
public interface TableEditorPage {
    JobRunner getJobRunner();
}
