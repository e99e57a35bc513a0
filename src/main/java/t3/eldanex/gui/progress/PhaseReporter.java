package t3.eldanex.gui.progress;

/** TODO */
public class PhaseReporter {
}
