/*
 * Feeds a JFace tree with two levels: getElements turns a Collection input into the top rows, and
 * getChildren lists the roles of a DbUser under it. Any other input or element gets an empty
 * array, so it shows as a leaf. getParent always returns null, so the tree cannot walk up from an
 * element to its user.
 */
package t3.eldanex.gui.users;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.query.role.DbUser;

/**
 * Content of the users tree: the users of the input list, each with its roles as children.
 */
class UsersTreeContentProvider implements ITreeContentProvider {

  @Override
  public Object[] getElements(Object input) {
    if (input instanceof Collection<?> users)
      return users.toArray();
    return new Object[0];
  }

  @Override
  public Object[] getChildren(Object parent) {
    if (parent instanceof DbUser user)
      return ((List<?>) user.getRoles()).toArray();
    return new Object[0];
  }

  @Override
  public Object getParent(Object element) {
    return null;
  }

  @Override
  public boolean hasChildren(Object element) {
    // Reads the roles list directly instead of building the child array, so a user with an empty
    // role list shows no expand arrow.
    return element instanceof DbUser user && !user.getRoles().isEmpty();
  }
}
