/*
 * Tree node wrapping one search index and the collection folder it belongs to; its root and source
 * both come from that folder. Equality and hashing use only the index name and the folder, so two
 * items built from different info objects with the same name in the same folder are equal.
 */
package app.searchindex;

import java.util.Objects;

import app.search.index.model.SearchIndexInfo;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.TreeItemBase;
import t3.utils.tree.TreeNode;

public class SearchIndexItem extends TreeItemBase implements TreeNode {

  private final SearchIndexInfo index;

  private final SearchIndexCollection folder;

  public SearchIndexItem(SearchIndexInfo index, SearchIndexCollection folder) {
    this.index = index;
    this.folder = folder;
  }

  @Override
  public String getName() {
    return index.getName();
  }

  public String getIndexName() {
    return index.getName();
  }

  public SearchIndexInfo getIndex() {
    return index;
  }

  public SearchIndexCollection getFolder() {
    return folder;
  }

  @Override
  public ContainerNode getRoot() {
    return folder.getRoot();
  }

  @Override
  public String toString() {
    return index.getName();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SearchIndexItem)) return false;
    SearchIndexItem that = (SearchIndexItem) o;
    return Objects.equals(index.getName(), that.index.getName()) && Objects.equals(folder, that.folder);
  }

  @Override
  public int hashCode() {
    return Objects.hash(index.getName(), folder);
  }

  @Override
  public ConnectionTab getSource() {
    return getFolder();
  }
}
