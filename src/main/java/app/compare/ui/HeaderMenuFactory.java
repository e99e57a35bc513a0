/*
 * Builds the TaskHeader contributor of a comparison tab, which describes the current comparison
 * set as text lines, one per collection pair.
 */
package app.compare.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.evnorio.DiffRowBase;
import t3.tasks.editor.EditorHandle;
import t3.tasks.editor.TaskHeader;
import t3.utils.export.model.ComparisonSet;

/**
 * What the comparison tab adds to its task header: the footer lists the collection pairs of the current comparison
 * set.
 */
final class HeaderMenuFactory {

    private HeaderMenuFactory() {
    }

    /**
     * The set is fetched from the supplier on every describe call, so the lines follow the set as
     * it changes.
     */
    static TaskHeader.Contributor create(ComparisonTabView tab, EditorHandle support, Supplier<ComparisonSet> set) {
        return new TaskHeader.Contributor() {
            @Override
            public List<String> describe() {
                List<String> lines = new ArrayList<>();
                ComparisonSet current = set.get();
                // No set or a disposed tab gives no lines; a set without pairs gives one
                // placeholder line with the feature name instead.
                if (current == null || tab.isDisposed()) {
                    return lines;
                }
                for (Object row : current.getSet().getComparisons()) {
                    DiffRowBase pair = (DiffRowBase) row;
                    lines.add("Compare " + pair.getSourceRecord() + " with " + pair.getTargetRecord());
                }
                if (lines.isEmpty()) {
                    lines.add(support.getFeatureName() + ": no collection pairs yet");
                }
                return lines;
            }
        };
    }
}
