package t3.utils.docsview;

import java.util.List;

/**
 * Title and detail lines of a background operation shown in the operations panel.
 */
record ProgressInfo(String title, List details) {
}
