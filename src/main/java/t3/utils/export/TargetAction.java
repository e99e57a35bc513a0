package t3.utils.export;

/** TODO */
public enum TargetAction {
}
