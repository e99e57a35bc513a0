/*
 * Describes the search index tab for saving and restoring: its type key, its order and a factory
 * that builds the tab, which also serves as the persistable. Parts of the tab can store their own
 * saved state in it under their composite key.
 */
package app.searchindex;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class SearchIndexTabDescriptor extends TabDescriptorBase {

  public SearchIndexTabDescriptor() {
    super();
  }

  public SearchIndexTabDescriptor(Map<String, String> map) {
    super(map);
  }

  @Override
  public int getOrder() {
    return 1;
  }

  @Override
  public String getType() {
    return "SearchIndexTab";
  }

  public SearchIndexTab createTab(ComponentParams cParams) {
    return new SearchIndexTab(this, cParams);
  }

  /**
   * Keeps the state of a part of the tab under the part's key, when the part saves one.
   */
  public void addPersistable(Object part) {
    if (part instanceof Persistable persistable) {
      TabDescriptorBase state = persistable.getSavedState();
      if (state != null) {
        put(persistable.getCompositeKey(), state);
      }
    }
  }

  @Override
  public Persistable createPersistable(ComponentParams componentParams) {
    return createTab(componentParams);
  }

}
