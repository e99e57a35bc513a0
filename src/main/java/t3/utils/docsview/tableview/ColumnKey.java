/*
 * Copies a list of path segments naming a table column and renders them as the dot-joined segment
 * names; a key with no segments stands for the row itself.
 */
package t3.utils.docsview.tableview;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import t3.utils.docsview.PathSegment;

/**
 * The path of a table column below its section's rows, e.g. address.city.
 */
public class ColumnKey {

  private final List<PathSegment> segments;

  public ColumnKey(List<PathSegment> segments) {
    // Copied so that later changes to the caller's list don't move the column.
    this.segments = new ArrayList<>(segments);
  }

  public List<PathSegment> getSegments() {
    return segments;
  }

  /** The dotted path, e.g. "address.city". */
  public String dotted() {
    // For example, segments address and city give "address.city".
    return segments.stream().map(PathSegment::getName).collect(Collectors.joining("."));
  }

  @Override
  public String toString() {
    return dotted();
  }
}
