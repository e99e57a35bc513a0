/*
 * Moves list items so they sit just after or just before an anchor element, and replaces or
 * appends an element chosen by predicate. The move methods lock on the list object itself, so
 * other code that synchronizes on the same list sees each move as one step.
 */
package app.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ListUtils {

    public static void moveAfter(List ls, Object item, Object anchor) {
        moveAllAfter(ls, Collections.singleton(item), anchor);
    }

    public static void moveBefore(List ls, Object item, Object anchor) {
        moveAllBefore(ls, Collections.singleton(item), anchor);
    }

    public static void moveAllAfter(List ls, Collection items, Object anchor) {
        synchronized (ls) {
            // If the anchor were among the items, it would be removed before its index is looked
            // up, so the list is left as it was.
            if (items.contains(anchor))
                return;
            // An anchor that is not in the list means no change; items not in the list are
            // ignored.
            if (!ls.contains(anchor)) return;
            // The items are taken in their current list order, every occurrence included. For
            // example, [a,b,c,d] with items {d,a} and anchor c gives [a,d].
            List itemsToMove = (List) ls.stream().filter(items::contains).collect(Collectors.toList());
            ls.removeAll(itemsToMove);
            // The index is read after removal because removed items before the anchor shift it. In
            // the example, [b,c] puts c at 1, so the insert goes at 2, giving [b,c,a,d].
            int index = ls.indexOf(anchor);
            ls.addAll(index + 1, itemsToMove);
        }
    }

    public static void moveAllBefore(List ls, Collection items, Object anchor) {
        synchronized (ls) {
            if (items.contains(anchor))
                return;
            if (!ls.contains(anchor)) return;
            List itemsToMove = (List) ls.stream().filter(items::contains).collect(Collectors.toList());
            ls.removeAll(itemsToMove);
            int index = ls.indexOf(anchor);
            // Here the items go at the anchor's own index, so [a,b,c,d] with items {d} and anchor
            // b becomes [a,d,b,c].
            ls.addAll(index, itemsToMove);
        }
    }

    /** Puts item in place of the first element that replaces accepts; adds it at the end when none does. */
    public static <T> void replaceOrAdd(List<T> ls, T item, Predicate<? super T> replaces) {
        // Only the first match is replaced, and unlike the move methods this takes no lock on the
        // list.
        for (int i = 0; i < ls.size(); i++) {
            if (replaces.test(ls.get(i))) {
                ls.set(i, item);
                return;
            }
        }
        ls.add(item);
    }

}
