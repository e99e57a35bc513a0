/*
 * Turns the SWT.Move events of a shell into calls on registered BiConsumer listeners, each given
 * this notifier and a MoveEvent naming the shell. The list is copy-on-write, so a listener added
 * during a notification is first called on the next move.
 */
package t3.utils.swt.widgets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Reports moves of a shell to listeners, which get the notifier and the move.
 */
public class ShellMoveNotifier {

    /** A move of the watched shell. */
    public static final class MoveEvent {
        private final Shell shell;

        MoveEvent(Shell shell) {
            this.shell = shell;
        }

        /** The shell that moved. */
        public Shell getWidget() {
            return shell;
        }
    }

    private final List<BiConsumer<ShellMoveNotifier, MoveEvent>> listeners = new CopyOnWriteArrayList<>();

    public ShellMoveNotifier(Shell shell) {
        shell.addListener(SWT.Move, event -> {
            // A fresh event is made per move, and it carries only the shell, not the new position.
            MoveEvent move = new MoveEvent(shell);
            listeners.forEach(l -> l.accept(this, move));
        });
    }

    public void addMoveListener(BiConsumer<ShellMoveNotifier, MoveEvent> listener) {
        listeners.add(listener);
    }
}
