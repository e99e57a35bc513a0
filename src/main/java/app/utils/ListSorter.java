package app.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sorts a list by the labels its {@link MenuState} reads (ignoring case) and makes the labels unique
 * within each group: a repeated label gets a counter, e.g. "Reports (2)".
 */
public final class ListSorter {

    private ListSorter() {
    }

    public static <T> void sort(List<T> items, MenuState<T> state) {
        items.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(label(state, a), label(state, b)));
        Map<String, Integer> seen = new HashMap<>();
        for (T item : items) {
            String label = label(state, item);
            String key = state.getId(item) + "\u0000" + label.toLowerCase(Locale.ROOT);
            int count = seen.merge(key, 1, Integer::sum);
            if (count > 1) {
                state.setValue(item, label + " (" + count + ")");
            }
        }
    }

    private static <T> String label(MenuState<T> state, T item) {
        String label = state.getLabel(item);
        return label == null ? "" : label;
    }
}
