package t3.eldanex.gui.progress;

/** TODO */
public enum CopyPhase {
}
