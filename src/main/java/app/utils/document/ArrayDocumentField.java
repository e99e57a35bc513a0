/*
 * Wraps one ArrayField as the only child of a document-level field and points the root of every
 * node beneath it at this wrapper. The constructor adds the array through the parent class and
 * then walks its descendants. The overridden mutators do nothing, so the child set stays fixed
 * after construction.
 */
package app.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * DocumentField for typing should be assumed root node
 */
public class ArrayDocumentField extends DocumentField
{
  public ArrayDocumentField(final ArrayField arrayNode)
  {
    super();
    this.type = FieldType.ARRAY_DOCUMENT;
    super.addChild(arrayNode);
    // Runs after super.addChild, so the array is already attached when its descendants are
    // relinked.
    linkParents(arrayNode);

  }

  /**
   * Ignored on purpose: further children would break getArrayNode's reliance on entry zero.
   */
  @Override
  public void addChild(final FieldNode child)
  {

  }

  @Override
  public boolean replace(final FieldNode oldChild, final FieldNode newChild)
  {
    return false;
  }

  @Override
  public boolean remove(final FieldNode child)
  {
    return false;
  }

  @Override
  public boolean removeByName(final String name)
  {
    return false;
  }

  /**
   * Returns the array field held as the first entry of this DocumentField.
   */
  public ArrayField getArrayNode() {
    return (ArrayField)((ArrayList) this.value).get(0);
  }

  private void linkParents(final ArrayField arrayNode) {
    final List<FieldNode> pending = new ArrayList<>();
    for (FieldNode node : (List<FieldNode>) arrayNode.getChildList()) {
      pending.add(node);
    }
    // Taking from the front makes the walk breadth-first; only ArrayField and ObjectField nodes
    // are descended into.
    while (!pending.isEmpty()) {
      FieldNode node = pending.remove(0);
      node.root = this;
      {
        if (node instanceof ArrayField) {
          for (FieldNode subNode : (List<FieldNode>) ((ArrayField) node).getChildList()) {
            pending.add(subNode);
          }
        } else if (node instanceof ObjectField) {
          for (FieldNode subnode : (List<FieldNode>) ((ObjectField) node).getChildren()) {
            pending.add(subnode);
          }
        }
      }
    }
  }
}
