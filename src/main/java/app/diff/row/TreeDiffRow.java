package app.diff.row;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

import app.evnorio.DiffRecord;
import app.evnorio.DiffRowBase;
import app.evnorio.FieldFilters;
import t3.compare.model.FieldMode;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSetting;
import t3.utils.swt.SwtUtils;
import t3.utils.tree.CollectionTarget;

/**
 * Diff row representation with tree item
 */
public class TreeDiffRow extends DiffRowBase {
    /**
     * Both items are null for rows built from a raw DiffRowBase; hasBothItems reports this.
     */
    private final TreeItem sourceItem;
    private final TreeItem targetItem;

    /**
     * Runs before every constructor body. It is null when the current thread has no usable
     * display.
     */
    private Color color = defaultColor();

    /**
     * @param sourceItem The source item
     * @param sourceKey The source key
     * @param sourceQueryName The source query name
     * @param targetItem The target item
     * @param targetKey The target key
     * @param targetQueryName The target query name
     * @param ignoreCaseAndWhitespace Whether to ignore case and whitespace
     * @param sourceFilterSet The source filter set
     * @param mapper The filter mapper
     * @param targetFilterSet The target filter set
     * @param previousRowInfo Previous row info
     * @param colorList List of colors
     */
    public TreeDiffRow(TreeItem sourceItem, String sourceKey, String sourceQueryName, TreeItem targetItem, String targetKey, String targetQueryName, boolean ignoreCaseAndWhitespace, FieldFilters sourceFilterSet, FieldMode mapper, FieldFilters targetFilterSet, FieldFilters previousRowInfo, List colorList) {
        // Each item's data must be a CollectionTarget, or the cast throws ClassCastException
        // before any field is set.
        super(
            new DiffRecord(((CollectionTarget)sourceItem.getData()).getDatabase().getConnection(), ((CollectionTarget)sourceItem.getData()).getDatabaseName(), ((CollectionTarget)sourceItem.getData()).getName(), sourceKey, sourceQueryName),
            new DiffRecord(((CollectionTarget)targetItem.getData()).getDatabase().getConnection(), ((CollectionTarget)targetItem.getData()).getDatabaseName(), ((CollectionTarget)targetItem.getData()).getName(), targetKey, targetQueryName),
            ignoreCaseAndWhitespace,
            sourceFilterSet,
            mapper,
            targetFilterSet,
            previousRowInfo
        );
        this.sourceItem = sourceItem;
        this.targetItem = targetItem;

        // take the next color and move it to the end of the list
        color = (Color) colorList.get(0);
        // The list is shared and changed in place, and it must hold at least one color or get(0)
        // throws. Rotating by 1 shifts every color one place right: [A, B, C] becomes [C, A, B],
        // so the next row reads C.
        Collections.rotate(colorList, 1);
    }

    /**
     * @param sourceItem The source item
     * @param sourceDocument The source document
     * @param targetItem The target item
     * @param targetDocument The target document
     * @param ignoreCaseAndWhitespace Whether to ignore case and whitespace
     * @param sourceFilterSet The source filter set
     * @param mapper The filter mapper
     * @param targetFilterSet The target filter set
     * @param previousRowInfo Previous row info
     * @param maxTextLength Maximum text length
     * @param caseInsensitive Whether to be case insensitive
     * @param removeWhitespace Whether to remove whitespace
     * @param ignoreFieldThreshold Threshold for ignoring fields
     * @param colorList List of colors
     * @param countAboveThreshold Whether to count above threshold
     */
    public TreeDiffRow(TreeItem sourceItem, DiffRecord sourceDocument, TreeItem targetItem, DiffRecord targetDocument, boolean ignoreCaseAndWhitespace, FieldFilters sourceFilterSet, FieldMode mapper, FieldFilters targetFilterSet, FieldFilters previousRowInfo, int maxTextLength, boolean caseInsensitive, boolean removeWhitespace, double ignoreFieldThreshold, List colorList, boolean countAboveThreshold) {
        super(
            sourceDocument.copy(),
            targetDocument.copy(),
            ignoreCaseAndWhitespace,
            sourceFilterSet,
            mapper,
            targetFilterSet,
            previousRowInfo,
            maxTextLength,
            caseInsensitive,
            removeWhitespace,
            ignoreFieldThreshold,
            countAboveThreshold
        );
        this.sourceItem = sourceItem;
        this.targetItem = targetItem;

        // One-sided rows keep the default color and leave colorList untouched, so they do not
        // advance the color cycle.
        if (this.sourceItem != null && this.targetItem != null) {
            color = (Color) colorList.get(0);
            Collections.rotate(colorList, 1);
        }
    }

    /**
     * @param rawDiffRow The raw diff row
     */
    public TreeDiffRow(DiffRowBase rawDiffRow) {
        // Takes the raw row's records and settings as returned by its getters.
        super(
            rawDiffRow.getSourceRecord(),
            rawDiffRow.getTargetRecord(),
            rawDiffRow.matchAllFields(),
            rawDiffRow.matchFields(),
            rawDiffRow.mode(),
            rawDiffRow.ignoredFields(),
            rawDiffRow.specificFields(),
            rawDiffRow.batchSize(),
            rawDiffRow.treatNumbersEqually(),
            rawDiffRow.compareFloatsWithTolerance(),
            rawDiffRow.floatTolerance(),
            rawDiffRow.treatNullAsMissing()
        );
        // Without items this row never takes a color from a list and keeps the default color.
        this.sourceItem = null;
        this.targetItem = null;
    }

    /**
     * @return The source tree item
     */
    public TreeItem getSourceItem() {
        return sourceItem;
    }

    /**
     * @return The target tree item
     */
    public TreeItem getTargetItem() {
        return targetItem;
    }

    /**
     * @return The color
     */
    public Color getColor() {
        return color;
    }

    /**
     * @return True if both source and target items exist
     */
    @Override
    public boolean hasBothItems() {
        return sourceItem != null && targetItem != null;
    }



    private static Color defaultColor() {
        // SWT returns null here when called off the UI thread, and then the row's color is null.
        Display display = Display.getCurrent();
        if (SwtUtils.isUsable(display))
            return ThemeSetting.THEMED.isEnabled() ? Theme.getColor("primary-background") : display.getSystemColor(SWT.COLOR_WHITE);
        else return null;
    }
}
