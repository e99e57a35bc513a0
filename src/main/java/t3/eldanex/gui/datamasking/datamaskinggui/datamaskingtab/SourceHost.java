package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

/**
 * A view with a connection tree the user picks collections in (e.g. a new target).
 */
public interface SourceHost {

    /** The selected tree nodes; empty when nothing is selected. */
    List<?> getSelection();
}
