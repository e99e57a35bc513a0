package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.widgets.Shell;

final class ShellHelper {

    private ShellHelper() {
    }

    /**
     * Returns {@code true} if {@code b} is usable and {@code a} is either
     * unusable or another shell than {@code b}.
     */
    static boolean isDifferent(Shell a, Shell b) {
        // A disposed b yields false even when a is also disposed.
        if (t3.utils.swt.SwtUtils.isDisposed(b)) {
            return false;
        }
        if (t3.utils.swt.SwtUtils.isDisposed(a)) {
            return true;
        }
        return a != b;
    }
}
