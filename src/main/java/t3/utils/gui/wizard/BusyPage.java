package t3.utils.gui.wizard;

/**
 * A wizard page whose finish takes a while: while it runs, the wizard dialog can't be closed and
 * its buttons are disabled.
 */
public interface BusyPage {
}
