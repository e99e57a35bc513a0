/*
 * Keeps an ordered list of child FieldNodes in the inherited value field and names each child by
 * its decimal position, so that a name and an index agree. append, setAt and replaceChild attach a
 * node by setting its parent, root, schema and name. Removals leave the names of later children
 * stale until reindex numbers them again. Lookups that take a string parse it as an index and
 * return false or null on non-numeric text. setSyncState and copy recurse into every child.
 */
package app.utils.document;

import java.util.ArrayList;
import java.util.List;

public class ArrayField
  extends CompositeField
{

  public ArrayField( final String name )
  {
    super( name, FieldType.ARRAY );
    value = new ArrayList();
  }

  public ArrayField( final String name, final int initialSize )
  {
    super( name, FieldType.ARRAY );
    value = new ArrayList( initialSize );
    // Fills every slot with an empty ObjectField so that setAt can later overwrite any index below
    // initialSize; the ArrayList capacity alone creates no slots to set.
    for ( int i = 0; i < initialSize; i++ )
    {
      append( new ObjectField( "placeholder" ) );
    }
    reindex();
  }

  public void append( FieldNode field )
  {
    ArrayList l = (ArrayList)value;
    field.parent = this;
    field.root = root;
    field.schema = this;
    // The size before the add is the new element's index, so appending to a list of 3 names the
    // node "3".
    field.name = String.valueOf( l.size() );
    l.add( field );
  }

  public boolean replaceChild( FieldNode currentNode, FieldNode replacement )
  {
    int index;
    ArrayList l = (ArrayList)value;
    try
    {
      // The index comes from the node's name, not from where it sits, so names must be current
      // (call reindex after a removal); a non-numeric name returns false and leaves the list
      // unchanged.
      index = Integer.parseInt( currentNode.getName() );
    } catch ( NumberFormatException nfe )
    {
      return false;
    }
    l.set( index, replacement );
    replacement.parent = this;
    replacement.root = root;
    replacement.schema = this;
    replacement.name = String.valueOf( index );
    return true;
  }

  public boolean setAt( final String index, FieldNode field )
  {
    int i;
    ArrayList l = (ArrayList)value;
    try
    {
      i = Integer.parseInt( index );
    } catch ( NumberFormatException nfe )
    {
      return false;
    }
    l.set( i, field );
    field.parent = this;
    field.root = root;
    field.schema = this;
    field.name = String.valueOf( i );
    return true;
  }

  @Override public List getChildren()
  {
    return (List)value;
  }

  @Override public FieldNode getChild( final String name )
  {
    List l = (List)value;
    // Matches on the name string rather than the position, so after a removal without reindex,
    // getChild("2") may find an element that no longer sits at index 2.
    for ( FieldNode f : (List<FieldNode>)l ) { if ( f.name.equals( name ) ) { return f; } }
    return null;
  }

  public List getChildList()
  {
    return (List)value;
  }

  public FieldNode getAt( int index )
  {
    ArrayList l = (ArrayList)value;
    if ( index >= l.size() ) return null;
    return (FieldNode)l.get( index );
  }

  public FieldNode getByIndex( String index )
  {
    int i;
    try
    {
      i = Integer.parseInt( index );
    } catch ( NumberFormatException nfe )
    {
      return null;
    }
    return getAt( i );
  }

  public FieldNode first()
  {
    ArrayList l = (ArrayList)value;
    if ( l.isEmpty() ) return null;
    return (FieldNode)l.get( 0 );
  }

  public FieldNode last()
  {
    ArrayList l = (ArrayList)value;
    if ( l.isEmpty() ) return null;
    return (FieldNode)l.get( l.size() - 1 );
  }

  public FieldNode removeFirst()
  {
    // As with the other removals, later children keep their old names; reindex renumbers them.
    ArrayList l = (ArrayList)value;
    if ( l.isEmpty() ) return null;
    return (FieldNode)l.remove( 0 );
  }

  public FieldNode removeLast()
  {
    ArrayList l = (ArrayList)value;
    if ( l.isEmpty() ) return null;
    return (FieldNode)l.remove( l.size() - 1 );
  }

  public FieldNode removeAt( int index )
  {
    ArrayList l = (ArrayList)value;
    if ( index < 0 || index >= l.size() ) return null;
    return (FieldNode)l.remove( index );
  }

  public void clear()
  {
    ArrayList l = (ArrayList)value;
    l.clear();
  }

  public int indexOf( FieldNode field )
  {
    ArrayList l = (ArrayList)value;
    for ( int i = 0; i < l.size(); i++ )
    {
      if ( l.get( i ) == field ) { return i; }
    }
    return -1;
  }

  @Override public boolean hasElements()
  {
    ArrayList l = (ArrayList)value;
    return !l.isEmpty();
  }

  @Override public int size2()
  {
    ArrayList l = (ArrayList)value;
    return l.size();
  }

  public void reindex()
  {
    ArrayList l = (ArrayList)value;
    int size = l.size();
    for ( int i = 0; i < size; i++ )
    {
      FieldNode f = (FieldNode)l.get( i );
      // Renames through setName, while append and setAt assign the name field directly.
      f.setName( String.valueOf( i ) );
    }
  }

  @Override public void add( FieldNode node )
  {
    append( node );
  }

  @Override
  public void setSyncState( SyncState sync )
  {
    super.setSyncState( sync );
    for ( FieldNode n : (List<FieldNode>)value )
    {
      n.setSyncState( sync );
    }
  }

  @Override public String toString()
  {
    List myList = (List)value;
    int size = 0;
    for ( FieldNode n : (List<FieldNode>)myList )
    {
      // Counts null entries and required children and skips optional ones, so [required, optional,
      // null] gives "[ 2 elements ]".
      if ( n == null || !n.isOptional() ) { ++size; }
    }
    return "[ " + size + " elements ]";
  }

  public boolean allChildrenAreObjects()
  {
    // The flag turns false at the first OBJECT child and null entries are skipped, so the result
    // is true only if at least one child is non-null and every non-null child is OBJECT; an empty
    // or all-null list gives false.
    boolean allObjects = true;
    for ( FieldNode n : (List<FieldNode>)getChildList() )
    {
      if ( n == null ) continue;
      if ( n.getFieldType() != FieldType.OBJECT ) { return false; }
      allObjects = false;
    }
    return !allObjects;
  }

  @Override
  public FieldNode copy()
  {
    ArrayField retval = new ArrayField( this.name );
    retval.setFieldType( getFieldType() );
    // Each copied child goes through append, so the copies are renamed 0..n-1 by position; the new
    // array takes this array's parent without copying it.
    for ( FieldNode child : (List<FieldNode>)getChildren() ) { retval.append( child.copy() ); }
    retval.parent = parent;
    return retval;
  }
}
