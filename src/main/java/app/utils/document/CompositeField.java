/*
 * Abstract base for fields that own child fields. Subclasses decide how add names a child; this
 * class answers from getChildren whether there are children, how many there are, and which
 * descendants have a given type.
 */
package app.utils.document;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the fields that hold other fields: objects, documents and arrays.
 */
public abstract class CompositeField extends FieldNode
{
  protected CompositeField( final String name, final FieldType type )
  {
    super( name, type );
  }

  protected CompositeField( final FieldNode parent, final String name, final FieldType type )
  {
    super( parent, name, type );
  }

  /**
   * Adds a child at the end; objects keep its name, arrays name it by position.
   */
  public abstract void add( FieldNode child );

  public boolean hasElements()
  {
    return !getChildren().isEmpty();
  }

  /**
   * Number of direct children.
   */
  public int size2()
  {
    return getChildren().size();
  }

  /**
   * All fields of the given type below this one, depth first; the field itself is not included.
   */
  public List findByType( final FieldType type )
  {
    final List result = new ArrayList();
    for ( FieldNode child : (List<FieldNode>)getChildren() )
    {
      // Null children are skipped instead of failing the type check.
      if ( child == null ) { continue; }
      if ( child.getFieldType() == type ) { result.add( child ); }
      // Recursion makes the search depth first, with a match added before its own matches.
      // Example: an ARRAY holding an ARRAY yields the outer array first, then the inner one.
      if ( child instanceof CompositeField ) { result.addAll( ( (CompositeField)child ).findByType( type ) ); }
    }
    return result;
  }
}
