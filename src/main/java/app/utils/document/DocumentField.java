package app.utils.document;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import app.utils.ConnectionInfo;

/**
 * Document node that is its own root. keyName names the key child, which sortFields keeps in front
 * while the other children are sorted.
 */
public class DocumentField
  extends ObjectField
{

  // field names are looked up reflectively in registerConverters()
  private String keyName;
  private int index;
  protected volatile boolean modified = false;
  public boolean cqQ = false;
  /**
   * Marks a document added by hand on the current page; it is not part of the query result.
   */
  public boolean isNew = false;

  /**
   * Empty name and key; deepCopy relies on this and then sets both.
   */
  public DocumentField()
  {
    this( "" , ""  );
  }

  public DocumentField( final String name, final String key )
  {
    super( name );
    this.keyName = key;
    this.root = this;
    this.type = FieldType.DOCUMENT;
    this.index = 0;
  }

  /**
   * Returns null when no child carries the key name.
   */
  public FieldNode getChild()
  {
    return getChild( keyName );
  }

  public Object getChildValue()
  {
    FieldNode f = getChild();
    if ( f == null ) { return null; }
    return f.getValue();
  }

  public Object resolve( ConnectionInfo connection )
  {
    FieldNode f = getChild();
    if ( f == null ) { return null; }
    return f.evaluate( connection );
  }

  public String getKey()
  {
    return keyName;
  }

  /**
   * The fields of the document, in order; with nested also the fields of embedded documents and arrays,
   * each after its parent.
   */
  public List<FieldNode> getFieldNodes( boolean nested )
  {
    List<FieldNode> fields = new ArrayList<>();
    for ( Object child : getChildren() )
    {
      FieldNode field = (FieldNode)child;
      fields.add( field );
      if ( nested )
      {
        for ( Object descendant : field.getDescendants() )
        {
          if ( descendant != field ) { fields.add( (FieldNode)descendant ); }
        }
      }
    }
    return fields;
  }

  /**
   * Direct children of the type come first. With deep set, matches found inside each
   * CompositeField child follow.
   */
  public List getChildrenOfType( FieldType type, boolean deep )
  {
    List l = (List)getChildren().stream()
      .filter( f -> ( (FieldNode)f ).getFieldType() == type )
      .collect( Collectors.toList() );
    if ( deep )
    {
      List l2= (List)getChildren().stream()
        .filter( f -> f instanceof CompositeField )
        .collect( Collectors.toList() );
      for ( FieldNode f : (List<FieldNode>)l2 ) { l.addAll  ( ( (CompositeField)f ).findByType( type ) ); }
    }
    return l;
  }

  @Override
  protected void sortFields()
  {
    // toArray allocates a correctly sized array, because the zero-length one passed in is too
    // small.
    ArrayList a = (ArrayList)value;
    sortedChildren = new FieldNode[0];
    sortedChildren = (FieldNode[])a.toArray( sortedChildren );
    final int size = a.size();
    int start = 0;
    // The key child is moved to the front and held there while the other children are sorted.
    if ( !a.isEmpty() ) {
      for ( int i = 0; i < size; i++ ) {
        if ( sortedChildren[i].name.equals( keyName ) ) {
          FieldNode key = sortedChildren[i];
          System.arraycopy( sortedChildren, 0, sortedChildren, 1, i );
          sortedChildren[0] = key;
          start = 1;
          break;
        }
      }
    }
    Arrays.sort( sortedChildren, start, size, childComparator );
  }

  @Override
  public void addChild( FieldNode f )
  {
    // Set before delegating. The flag is volatile so other threads see it.
    modified = true;
    super.addChild( f );
  }

  public void setKey( String key )
  {
    this.keyName = key;
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex( int index )
  {
    this.index = index;
  }

  public boolean isModified()
  {
    return modified;
  }

  @Override
  public String getStringValue()
  {
    return "";
  }

  /**
   * Children go through addChild, so a copy with any children reports modified. index and cqQ are
   * not copied, leaving index 0 and cqQ false.
   */
  public DocumentField deepCopy()
  {
    DocumentField retval = new DocumentField();
    retval.keyName = keyName;
    retval.root= retval;
    retval.name = name;
    for ( FieldNode child: (List<FieldNode>)getChildren() ) { retval.addChild( child.copy() ); }
    return retval;
  }

  /**
   * Each of the three field groups gives every field its own alias. getDeclaredField fails fast if
   * a field is renamed. Aliases after the failing one are then not registered.
   */
  public static void registerConverters( XStream x )
  {
    x.aliasType( "t3.utils.document.g", DocumentField.class );
    try
    {
      x.aliasField( "aWq",  DocumentField.class,
        DocumentField.class.getDeclaredField( "keyName" ).getName()  );
      x.aliasField( "bge",  DocumentField.class,
        DocumentField.class.getDeclaredField( "index" ).getName()  );
      x.aliasField( "bgf",  DocumentField.class,
        DocumentField.class.getDeclaredField( "modified" ).getName()  );
      x.aliasField( "bgg",  DocumentField.class,
        DocumentField.class.getDeclaredField( "cqQ" ).getName()  );
      x.aliasField( "aXs",  DocumentField.class,
        DocumentField.class.getDeclaredField( "keyName" ).getName()  );
      x.aliasField( "bhg",  DocumentField.class,
        DocumentField.class.getDeclaredField( "index" ).getName()  );
      x.aliasField( "bhh",  DocumentField.class,
        DocumentField.class.getDeclaredField( "modified" ).getName()  );
      x.aliasField( "bhi",  DocumentField.class,
        DocumentField.class.getDeclaredField( "cqQ" ).getName()  );
      x.aliasField( "aXO",  DocumentField.class,
        DocumentField.class.getDeclaredField( "keyName" ).getName()  );
      x.aliasField( "bhI",  DocumentField.class,
        DocumentField.class.getDeclaredField( "index" ).getName()  );
      x.aliasField( "bhJ",  DocumentField.class,
        DocumentField.class.getDeclaredField( "modified" ).getName()  );
      x.aliasField( "bhK",  DocumentField.class,
        DocumentField.class.getDeclaredField( "cqQ" ).getName()  );
    } catch  ( NoSuchFieldException e ) { Logger.error( e, "Field not found" );  }
  }

  @Override
  public FieldNode copy()
  {
    return deepCopy();
  }

  /**
   * The top-level fields of the document.
   */
  public List getRootFields()
  {
    return getChildren();
  }

  /**
   * The top-level fields, or with recursive set the leaf fields at every depth.
   */
  public List getFields( boolean recursive )
  {
    return recursive ? getLeaves() : getChildren();
  }

  /**
   * Every field of the document at every depth, parents before their children.
   */
  public List getAllFields()
  {
    List all = getDescendants();
    all.remove( this );
    return all;
  }
}
