/*
 * Keeps a replaceable ObjectField root. asList returns a new one-element list holding whatever
 * root is current, even null.
 */
package app.utils.document;

import java.util.ArrayList;
import java.util.List;

public class ObjectFieldHolder {

  private ObjectField root;

  public ObjectFieldHolder(final ObjectField root)
  {
    this.root = root;
  }

  public ObjectField getRoot()
  {
    return root;
  }

  public void setRoot(final ObjectField root)
  {
    this.root = root;
  }

  public List asList() {
    final List list = new ArrayList();
    list.add(root);
    return list;
  }
}
