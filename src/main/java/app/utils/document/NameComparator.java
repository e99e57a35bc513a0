/*
 * Orders FieldNodes by name with String.compareTo, so index names "10" sort before "2".
 */
package app.utils.document;

import java.util.Comparator;

public class NameComparator
  implements Comparator
{

  public int compareByName( FieldNode a, FieldNode b )
  {
    return a.name.compareTo( b.name );
  }

  @Override
  public int compare( Object a, Object b )
  {
    return compareByName( (FieldNode)a, (FieldNode)b );
  }
}
