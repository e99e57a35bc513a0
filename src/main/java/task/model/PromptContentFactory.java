package task.model;

/**
 * Saved state of a tab that showed a task which could not be read: the task's id, name and the
 * path of its file, so the tab points at the same file when a session is restored.
 */
final class PromptContentFactory extends JobDescriptor {

    PromptContentFactory(UnloadableTask task) {
        super(task);
        put("filePath", task.getFilePath() == null ? null : task.getFilePath().toString());
    }

    @Override
    public String getType() {
        return "UnloadableTask";
    }
}
