package app.utils.document;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.StyledLabels;
import app.utils.ConnectionInfo;
import app.utils.connman.Connection;

/**
 * Collection of documents, stored as a list of {@link DocumentField}'s
 */
public class DocumentContainer {

  /**
   * Holds DocumentField instances; the raw type is cast back on every read.
   */
  protected List fields;
  protected String name;
  protected StyledString styledName;
  private final String storageToken;
  protected boolean visible = false;


  /**
   * Private; instances come from empty, create and createStored.
   */
  private DocumentContainer(final String name, final String storageToken)
  {
    this.name = name;
    this.storageToken = storageToken;
    this.fields = new ArrayList<DocumentField>();
  }

  private DocumentContainer(final String name, final String storageToken, final StyledString styledString)
  {
    this(name, storageToken);
    this.styledName = styledString;
  }

  /**
   * Return the document fields
   *
   * @return
   */
  public List getFields() {
    return fields;
  }

  /**
   * Same as {@link #getFields()}: the documents, in order.
   */
  public List getDocuments() {
    return fields;
  }

  public void setFields(List fields) {
    // Keeps the caller's list itself, so later changes to that list show here.
    assignIds(fields);
    this.fields = fields;
  }

  public void addField(DocumentField field) {
    assignId(field);
    this.fields.add(field);
  }

  public void addFields(Collection fields) {
    assignIds(fields);
    this.fields.addAll(fields);
  }

  /**
   * Assigns the "_id" key to each field that has none yet.
   * @param fields the collection of fields to provide keys for
   */
  private void assignIds(Collection fields) {
    for (Object field : fields) {
      assignId((DocumentField) field);
    }
  }

  private void assignId(DocumentField field) {
    // Only a field whose getChild() is null gets the "_id" key; others keep theirs.
    if (field.getChild() == null) {
      field.setKey("_id");
    }
  }

  /**
   * Return document name
   *
   * @return
   */
  public String getName() {
    return name;
  }

  public StyledString getStyledName()
  {
    return styledName;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setStyledName(StyledString styledName)
  {
    this.styledName = styledName;
  }

  public int size() {
    return fields.size();
  }

  public boolean isEmpty() {
    return fields.isEmpty();
  }

  public DocumentField getFirstField() {
    if (fields.isEmpty()) return null;
    else return (DocumentField) fields.get(0);
  }

  public int indexOf(DocumentField field) {
    // We do this, because for general use, we don't care about if the actual
    // field name is the same or not
    int size = fields.size();
    for (int i = 0; i < size; i++) {
      // Identity match, so an equal but distinct field gives -1.
      if (fields.get(i) == field) return i;
    }
    return -1; // Object not found..
  }

  public void setField(final int i, final DocumentField field) {
    assignId(field);
    fields.set(i, field);
  }

  /**
   * Fetch the field at the given index.
   * This method will return null if the index is out of range.
   *
   * @param i
   * @return
   */
  public DocumentField getField(int i) {
    // Only the upper bound is checked, so a negative index still throws from List.get.
    if (i >= fields.size()) {
      return null;
    }
    return (DocumentField) fields.get(i);
  }

  /**
   * Fetch a field by the key. If not found, null is returned.
   *
   * Deprecated, as this method does not check the type of the field
   * being examined.
   *
   * @param key
   * @return
   */
  @Deprecated
  public DocumentField findByKey(final Object key) {
    if(key != null) {
      int size = fields.size();
      for (int i = 0; i < size; i++) {
        DocumentField field = (DocumentField) fields.get(i);
        // Returns the first field whose child value equals key. A null key returns null.
        if (key.equals(field.getChildValue()))
          return field;
      }
    }
    return null;
  }

  /**
   * Version of findByKey which compares the key against the key value
   * resolved for the given connection.
   *
   * @param key
   * @return
   */
  public DocumentField findByKeyAndType(Object key, ConnectionInfo c) {
    if(key != null) {
      int size = fields.size();
      for (int i = 0; i < size; i++) {
        DocumentField field = (DocumentField) fields.get(i);
        if (key.equals(field.resolve(c)))
          return field;
      }
    }
    return null;
  }

  /**
   * Remove a field based on the object reference.
   *
   * @param field
   * @return
   */
  public boolean removeField(DocumentField field) {
    // List.remove uses equals and removes only the first match.
    return fields.remove(field);
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public Object[] toArray() {
    return fields.toArray();
  }

  /**
   * For a document field name, loop through all the records and find
   * out the most likely type of field we're looking for.
   *
   * @param nodeName
   * @return
   */
  public FieldType getFieldType(String nodeName) {
    HashMap<FieldType, Integer> typeCount = new HashMap<FieldType, Integer>();

    DocumentField record;
    FieldNode field;
    Integer count;

    // STRING is seeded at 0 and is the result when no record has the node.
    typeCount.put(FieldType.STRING, 0);
    FieldType maxItem = FieldType.STRING;

    // We have to keep a count of which type comes up the most often
    // For telling what our types should be
    for (Object e : fields) {
      record = (DocumentField) e;
      field = record.resolve(nodeName);
      if (field == null) continue;

      // Update the count of this type..
      count = typeCount.get(field.getFieldType());
      // Every type's first hit counts 1, STRING's included despite the seed.
      // A type takes over only when its count is strictly greater, so INT, INT, STRING gives INT.
      if (count == null) count = 1;
      else count = count + 1;
      typeCount.put(field.getFieldType(), count);

      if (count > typeCount.get(maxItem)) {
        maxItem = field.getFieldType();
      }
    }
    return maxItem;
  }

  /**
   * Clear the entire list of documents.
   */
  public void clear()
  {
    this.fields.clear();
  }

  /**
   * Gets the nullable storage token assigned to this
   * {@link DocumentContainer}.
   *
   * @return nullable token assigned to this {@link DocumentContainer}
   */
  public Optional getStorageToken()
  {
    // Empty for in-memory containers made by empty and create.
    return Optional.ofNullable(this.storageToken);
  }

  /**
   * Returns a description of this {@link DocumentContainer} showing its
   * storage token.
   *
   * @return text description holding the storage token
   */
  @Override
  public String toString ()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("T3DocsContainer{");
    builder.append("uniqueStorageToken=");
    // Appending a null String writes "null" for in-memory containers.
    builder.append(this.storageToken);
    builder.append("}");
    return builder.toString();
  }

  /**
   * Produce an empty in-memory document container.
   *
   * @return empty document container
   */
  public static DocumentContainer empty()
  {
    return create("");
  }

  /**
   * Produce an empty in-memory document container.
   *
   * NOTE: will be associated with a null storage token.
   *
   * @return named, empty, in-memory document container
   */
  public static DocumentContainer create (final String name)
  {
    return new DocumentContainer(name, null);
  }

  public static DocumentContainer createStored (final Connection connection,
      final String database,
      final String collection) {
    // Null parts become empty. The "\0" separators keep ("ab", "c") distinct from ("a", "bc")
    // before hashing.
    final String stringToken =
        Optional.ofNullable(connection).map(c -> c.getId().toString()).orElse("") + "\0"
        + Strings.nullToEmpty(database) + "\0"
        + Strings.nullToEmpty(collection);
    // The same connection id, database and collection always give the same 32-character hex token.
    final String uniqueStorageToken = Hashing
        .md5()
        .hashString(stringToken, StandardCharsets.UTF_8)
        .toString();
    // The container is named after the collection as given.
    return new DocumentContainer(collection, uniqueStorageToken,
        StyledLabels.collectionLabel(connection, database, collection));
  }

}
