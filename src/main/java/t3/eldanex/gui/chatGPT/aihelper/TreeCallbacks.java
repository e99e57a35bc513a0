package t3.eldanex.gui.chatGPT.aihelper;

import java.util.function.Consumer;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.TreeItem;

/**
 * What the context picker's rows report: keys pressed on a row's checkbox, a checkbox toggled, a row selected, and
 * when the rows need repainting.
 */
record TreeCallbacks(Consumer<KeyEvent> onKey, Consumer<ContextNode> onNodeToggled, Consumer<TreeItem> onItemSelected,
        Runnable onRefresh) {
}
