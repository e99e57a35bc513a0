package app.utils.document;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.pmw.tinylog.Logger;

public class ObjectField extends CompositeField
{
  /** Internal array for representation when sorting fields */
  protected FieldNode[] sortedChildren = null;
  /**
   * sortedChildren caches the children sorted by childComparator. Every mutator must set
   * sortedChildren to null so the next sorted read rebuilds it.
   */
  protected NameComparator childComparator =  new NameComparator();

  /**
   * Create an {@link ObjectField} with a name and no parent.
   * @param name {@link String} user-facing name for the field
   */
  public ObjectField (String name)
  {
    super(name, FieldType.OBJECT);
    // All methods cast value to ArrayList, so every constructor must install one.
    this.value = new ArrayList<Object>();
  }

  /**
   * Create an ObjectField from a parent field and a name.
   *
   * @param parent
   * @param name
   */
  public ObjectField (FieldNode parent, String name) {
    super(parent, name, FieldType.OBJECT);
    this.value = new ArrayList<Object>();
  }

  /**
   * Create an ObjectField with parent but no children, while defining the type
   * of field that this ObjectField represents.
   */
  public ObjectField (FieldNode parent, String name, FieldType fieldType) {
    super(parent, name, fieldType);
    this.value = new ArrayList<Object>();
  }

  /**
   * Append a child node
   *
   * @param child
   */
  public void addChild(FieldNode child) {
    insertAt(((ArrayList) value).size(), child);
  }

  /**
   * Put a child in at the desired table location.
   *
   * @param index
   * @param child
   */
  public void insertAt(int index, FieldNode child) {
    // The child takes this node's root and schema at insert time, so later changes to this node do
    // not reach children already added.
    child.parent = this;
    child.root = this.root;
    child.schema = this.schema;
    ((ArrayList) value).add(index, child);
    sortedChildren = null;
  }

  /**
   * Replace a child with another
   */
  public boolean replace(FieldNode oldChild, FieldNode newChild) {
    // Matches by identity, not equals, and replaces only the first occurrence. The new child is
    // linked as in insertAt.
    ArrayList value = (ArrayList) this.value;
    int size = value.size();
    FieldNode myFields;
    for (int i = 0; i < size; i++) {
      myFields = (FieldNode) value.get(i);
      if (myFields == oldChild) {
        newChild.parent = this;
        newChild.root = this.root;
        newChild.schema = this.schema;
        sortedChildren = null;
        value.set(i, newChild);
        return true;
      }
    }
    return false; // Child not located in list, not replaced
  }

  /**
   * Remove a specific child node object reference from the list.
   *
   * @param child
   * @return
   */
  public boolean remove(FieldNode child) {
    sortedChildren = null;
    // ArrayList.remove uses equals and removes the first match. The cache is cleared even when
    // nothing is removed.
    return ((ArrayList) value).remove(child);
  }

  /**
   * Remove a child node object by name
   *
   * @param name
   * @return
   */
  public boolean removeByName(String name) {
    FieldNode myFields;
    ArrayList value = ((ArrayList) this.value);
    int size = value.size();
    for (int i = 0; i < size; i++) {
      myFields = (FieldNode) value.get(i);
      // Removes only the first child with that name.
      if (myFields.getName().equals(name)) {
        value.remove(i);
        sortedChildren = null;
        return true;
      }
    }
    return false; // Child object not found
  }

  /**
   * Convenience method to fetch a field node by name and return its value.
   * If the child is not found, null is returned.
   */
  public Object getFieldValue(String name) {
    FieldNode node = getChild(name);
    // Returns null both for a missing child and for a child whose value is null.
    if (node == null) return null;
    return node.getValue();
  }

  /**
   * Convenience method to fetch a field value without risk of NPE. Found
   * values are returned in an Optional wrapper.
   * @param name
   * @return
   */
  public Optional getOptionalValue(String name) {
    FieldNode node = getChild(name);
    // Missing children and null values both give an empty Optional.
    if (node == null) return Optional.empty();
    return Optional.ofNullable(node.getValue());
  }

  public Optional getOptionalString(String name) {
    FieldNode node = getChild(name);
    if (node == null) return Optional.empty();
    // Because of Optional.of and the cast, a null or non-String value makes this throw instead of
    // returning empty.
    return Optional.of(String.class.cast(node.getValue()));
  }

  @Override
  public void add(FieldNode child) {
    addChild(child);
  }

  /**
   * Returns the direct children of this object. The result is modifiable
   * in order to add or remove fields.
   */
  @Override
  public List getChildren() {
    // Returns the live backing list. Changes made through it skip the parent linking and cache
    // reset done by addChild and remove.
    return (ArrayList) value;
  }

  /**
   * Return a sorted list of sub-fields, so that each node in the field tree
   * can be shown in alphabetical order. Take care when calling this method,
   * since it may deviate from the expected data ordering.
   */
  public FieldNode[] getSortedFields() {
    if (sortedChildren == null)
      sortFields();
    // Returns the cached array itself, so writing into it changes what later calls see.
    return sortedChildren;
  }

  /**
   * Sort internal array list alphabetically. This allows
   * getSortedFields() to return a sorted list of child nodes.
   */
  protected void sortFields() {
    sortedChildren = new FieldNode[0];
    // toArray allocates a correctly sized array because the one given is empty. Arrays.sort on
    // objects is stable, so equal names keep list order.
    sortedChildren = (FieldNode[]) ((ArrayList) value).toArray(sortedChildren);
    Arrays.sort(sortedChildren, childComparator);
  }

  /**
   * Returns true when this object has at least one child.
   */
  @Override
  public boolean isRepeating() {
    return !((ArrayList) value).isEmpty();
  }

  /**
   * Returns the number of direct sub-fields on this node.
   */
  @Override
  public int getSize()
  {
    return ((ArrayList) value).size();
  }

  /**
   * Attempt to fetch a child node by name. If there is no match, null is
   * returned.
   */
  @Override
  public FieldNode getChild(String childName) {
    // The first match by name wins.
    FieldNode lastChild = null;
    ArrayList value = (ArrayList) this.value;
    for (FieldNode currChild : (ArrayList<FieldNode>) value) {
      if (currChild.name.equals(childName)) {
        lastChild = currChild;
        break;
      }
    }
    return lastChild;
  }

  /**
   * Retrieve the next sibling in the set.
   * The general purpose of this method is to make it easy
   * to get the next field when one is removed (to figure out what to select.)
   *
   * @param field The field whose following sibling is wanted
   */
  public FieldNode getNextSibling(FieldNode field) {
    boolean foundNext = false;
    // If field is last, the one before it is returned. If field is the only child or the list is
    // empty, this node is returned. If field is absent, the last child is returned.
    FieldNode lastEntry = this;

    ArrayList value = ((ArrayList) this.value);
    for (FieldNode currChild : (ArrayList<FieldNode>) value) {
      if (foundNext == true) {
        return currChild;
      }

      if (currChild == field) foundNext = true;
      else lastEntry = currChild;
    }
    // No following sibling, so return the preceding one
    return lastEntry;
  }

  /**
   * Retrieve the next sorted sibling in the set.
   * The general purpose of this method is to make it easy
   * to get the next field when one is removed (to figure out what to select.)
   *
   * @param field The field whose following sibling is wanted
   */
  public FieldNode getNextSortedSibling(FieldNode field) {
    boolean foundNext = false;
    FieldNode lastEntry = this;

    // Builds the sorted cache if needed, then applies the getNextSibling rules to sorted order.
    if (sortedChildren == null)
      sortFields();

    for (FieldNode currChild : sortedChildren) {
      if (foundNext) {
        return currChild;
      }

      if (currChild == field) foundNext = true;
      else lastEntry = currChild;
    }
    // No following sibling, so return the preceding one
    return lastEntry;
  }

  public boolean hasField(String name) {
    return getChild(name) != null;
  }


  @Override
  public void setComparison(SyncState v) {
    // Applied to this node, then pushed to every child, which recurse through their own override.
    super.setComparison(v);
    List<FieldNode> children = (List) this.value;
    for (FieldNode child : children) {
      child.setComparison(v);
    }
  }

  @Override
  public String toString()
  {
    // Counts only non-optional children, giving for example "{ 3 fields }".
    String info = "{ " + ((List<FieldNode>) value).stream().filter(f -> !f.isOptional()).count() + " fields }";
    return info;
  }

  @Override
  public FieldNode copyShallow()
  {
    final ObjectField copy = new ObjectField(this.name);
    // Needed because the constructor always sets OBJECT. Each child is copied through its own
    // copyShallow.
    copy.setFieldType(this.getFieldType());
    for (FieldNode child : (List<FieldNode>) this.getChildren()) {
      copy.addChild(child.copyShallow());
    } 
    return copy;
  }

  @Override
  public FieldNode copy()
  {
    final ObjectField copy = new ObjectField(this.name);
    copy.setFieldType(this.getFieldType());
    for (FieldNode child : (List<FieldNode>) this.getChildren()) {
      copy.addChild(child.copy());
    }
    return copy;
  }

  public static void registerConverters(XStream xstream)
  {
    xstream.aliasType("t3" + ".utils.document.t", ObjectField.class);

    try {
      // older serialized names mapped to the current fields
      xstream.aliasField("bgC", ObjectField.class,
          ObjectField.class.getDeclaredField("sortedChildren").getName());
      xstream.aliasField("bgD", ObjectField.class,
          ObjectField.class.getDeclaredField("childComparator").getName());

      xstream.aliasField("bhE", ObjectField.class,
          ObjectField.class.getDeclaredField("sortedChildren").getName());
      xstream.aliasField("bhF", ObjectField.class,
          ObjectField.class.getDeclaredField("childComparator").getName());

      xstream.aliasField("big", ObjectField.class,
          ObjectField.class.getDeclaredField("sortedChildren").getName());
      xstream.aliasField("bih", ObjectField.class,
          ObjectField.class.getDeclaredField("childComparator").getName());
    } catch (NoSuchFieldException nsfe) {
      // The first missing field stops the remaining aliases from being registered.
      Logger.error(nsfe, "Field not found");
    }
  }

}
