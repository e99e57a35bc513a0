/*
 * Tree group node with a fixed label that always reports itself as local, shows the local-folder
 * icon and sends visitors to their visitLocalResources method.
 */
package app.explorer.tree;

import sharing.ContextProvider;
import t3.utils.gui.icons.IconKey;

public class LocalResourcesNode extends GroupNode implements NodeVisitable {

  private static final String LABEL = "Local resources";

  public LocalResourcesNode(ContextProvider contextProvider) {
    super(LABEL, contextProvider);
    initialize();
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  public IconKey getIcon() {
    return IconKey.LocalFolder;
  }

  @Override
  public void accept(NodeVisitor visitor) {
    visitor.visitLocalResources(this);
  }
}
