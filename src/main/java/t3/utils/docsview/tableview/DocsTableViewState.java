/*
 * Remembers expanded object columns as strings that combine the section's path key with the column
 * path. Because of this, the state survives the new TableSection and DocsColumn objects that each
 * rebuild creates.
 */
package t3.utils.docsview.tableview;

import java.util.HashSet;
import java.util.Set;

/**
 * Which object columns of the table view show their embedded fields as columns of their own,
 * per section.
 */
public class DocsTableViewState {

  private final Set<String> expanded = new HashSet<>();

  private static String key(TableSection section, DocsColumn column) {
    // For example, section ".address" and column "geo" give ".address|geo".
    return section.getPathKey() + "|" + column.getPath().dotted();
  }

  public boolean isExpanded(TableSection section, DocsColumn column) {
    return expanded.contains(key(section, column));
  }

  public void setExpanded(TableSection section, DocsColumn column, boolean value) {
    if (value) {
      expanded.add(key(section, column));
    } else {
      expanded.remove(key(section, column));
    }
  }

  public void clear() {
    expanded.clear();
  }
}
