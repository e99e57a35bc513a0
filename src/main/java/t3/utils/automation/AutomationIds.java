/*
 * Stores an automation id in a widget's data under one fixed key, either on a single widget or on
 * the tabs of a CTabFolder chosen by their visible text. Null or disposed widgets and folders are
 * skipped without error, so callers can tag controls without checking them first.
 */
package t3.utils.automation;

import java.util.Map;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Tags widgets with stable ids for UI automation (test robots, accessibility tools); the id is
 * kept in the widget's data under {@link #KEY}.
 */
public final class AutomationIds {

    /**
     * The widget data key the ids are stored under.
     */
    public static final String KEY = "@@_3T_COMPONENT_ID_@@";

    private AutomationIds() {
    }

    public static void setId(Widget widget, String id) {
        if (widget != null && !widget.isDisposed()) {
            widget.setData(KEY, id);
        }
    }

    /**
     * Gives each tab whose text is a key of the map the id mapped to it.
     */
    public static void registerTabIds(CTabFolder folder, Map<String, String> idsByTabText) {
        if (folder == null || folder.isDisposed()) {
            return;
        }
        for (CTabItem item : folder.getItems()) {
            // Matching uses the exact tab text; tabs with no entry in the map are left as they
            // are.
            String id = idsByTabText.get(item.getText());
            if (id != null) {
                setId(item, id);
            }
        }
    }
}
