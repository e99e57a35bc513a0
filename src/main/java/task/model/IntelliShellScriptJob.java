package task.model;

/** TODO */
public class IntelliShellScriptJob {
}
