/*
 * Immutable three-part name of database, collection and object. Equality and hashing both use all
 * three fields, so instances work as map keys.
 */
package app.veltavio;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Value object for a qualified name made of a database name, a collection name
 * and a required object name.
 */
public final class Namespace implements Serializable
{
  private final String databaseName;
  private final String collectionName;
  private final String objectName;

  public Namespace(String databaseName, String collectionName, String objectName)
  {
    // Only the object name is required; the database and collection names may be null.
    Preconditions.checkNotNull(objectName);
    this.databaseName = databaseName;
    this.collectionName = collectionName;
    this.objectName = objectName;
  }

  public Namespace trimmed()
  {
    // Blank or whitespace parts become null, so a blank object name fails the constructor's null
    // check with a NullPointerException.
    return new Namespace(StringUtils.trimToNull(this.databaseName), StringUtils.trimToNull(this.collectionName), StringUtils.trimToNull(this.objectName));
  }

  public String getDatabaseName()
  {
    return databaseName;
  }

  public String getCollectionName()
  {
    return collectionName;
  }

  public String getObjectName()
  {
    return objectName;
  }

  public String getFullName()
  {
    // Appends "." and the object name to the path that QualifiedNames.getFullPath builds from the
    // database and collection names.
    return QualifiedNames.getFullPath(getDatabaseName(), getCollectionName()) + "." + getObjectName();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    Namespace namespace = (Namespace)o;

    return new EqualsBuilder()
      .append(databaseName, namespace.databaseName)
      .append(collectionName, namespace.collectionName)
      .append(objectName, namespace.objectName)
      .isEquals();
  }

  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares, so equal namespaces get equal hashes;
    // HashCodeBuilder requires both seeds to be odd and non-zero.
    return new HashCodeBuilder(17, 37)
      .append(databaseName)
      .append(collectionName)
      .append(objectName)
      .toHashCode();
  }

}
