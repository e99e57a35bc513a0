/*
 * Lists the kinds of value a document field can hold; each has a display description, and some
 * also have a literal token string. fromString looks a kind up by its description, fromValue by
 * its token and fromMongoTypeId through the numeric ids of getMongoTypeId. The static block runs
 * after all constants exist and builds two shared tables: the selectable types sorted by
 * description, and the sorted list of every token string. toMap exports a constant by its name().
 */
package app.utils.document;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.utils.gui.auth.prefs.export.model.MapExportable;

public enum FieldType
  implements Describable,
             MapExportable
{
  NULL                ( "Null"                    , "null"       ),
  OBJECT_ID           ( "ObjectId"                , "ObjectId"   ),
  DBREF               ( "Reference"               , "DBRef"      ),
  OBJECT              ( "Object"                                 ),
  ARRAY               ( "Array"                                  ),
  STRING              ( "String"                                 ),
  NUMBER              ( "Double"                                 ),
  NUMBER_INT          ( "Int32"                   , "NumberInt"  ),
  NUMBER_LONG         ( "Int64"                   , "NumberLong" ),
  NUMBER_DECIMAL      ( "Decimal128"              , "NumberDecimal"  ),
  BOOLEAN             ( "Bool"                                   ),
  DATE                ( "Date"                    , "Date"       ),
  TIMESTAMP           ( "Timestamp"               , "Timestamp"  ),
  CODE                ( "Code"                                   ),
  CODE_WITH_SCOPE     ( "Code (with scope)"                      ),
  REGEX               ( "RegEx"                                  ),
  BINARY              ( "Binary"                  , "BinData"    ),
  HEXADECIMAL         ( "HexaDecimal"             , "HexData"    ),
  SYMBOL              ( "Symbol"                  , "Symbol"     ),
  MIN_KEY             ( "Min key"                 , "MinKey"     ),
  MAX_KEY             ( "Max key"                 , "MaxKey"     ),
  MIN_KEY_BRACE       ( "MinKey()"                , "MinKey()"   ),
  MAX_KEY_BRACE       ( "MaxKey()"                , "MaxKey()"   ),

  UNDEFINED           ( "Undefined"               , "undefined"  ),
  ISODATE             ( "ISO Date"                , "ISODate"    ),
  LUUID               ( "LUUID"                   , "LUUID"      ),
  CSUUID              ( "CSUUID"                  , "CSUUID"     ),
  JUUID               ( "JUUID"                   , "JUUID"      ),
  PYUUID              ( "PYUUID"                  , "PYUUID"     ),
  UUID                ( "UUID"                    , "UUID"       ),

  NAN                 ( "nan"                     , "nan"                   ),
  INFINITY            ( "infinity"                , "infinity"              ),
  PLUS_INFINITY       ( "+infinity"               , "+infinity"             ),
  MINUS_INFINITY      ( "-infinity"               , "-infinity"             ),
  FUNCTION            ( "function"                , "function"              ),
  CODEWSCOPE          ( "CodeWScope"              , "CodeWScope"            ),
  TRUE                ( "true"                    , "true"  ),
  FALSE               ( "false"                   , "false" ),

  UNKNOWN             ( "Unknown"                                ),
  MIXED               ( "Mixed"                                  ),
  DOCUMENT            ( "Document"                               ),
  COLLECTION          ( "Collection"                             ),
  TIMESERIES_COLLECTION ( "CollectionTimeseries"                         ),
  CLUSTERED_COLLECTION ( "CollectionClustered"                           ),
  MULTIPLE            ( "..."                                    ),
  ARRAY_DOCUMENT,
  ALL_TEXT_FIELDS;

  /**
   * getSelectableTypes hands out this array itself, so anything written into it is seen by every
   * caller.
   */
  private static FieldType[] selectableTypes;
  /**
   * Holds the token strings, not the constants, in natural String order.
   */
  private static List fieldTypes;

  FieldType( String description,
                     String value )
  {
    this.description = description;
    this.value = value;
  }

  FieldType( String description )
  {
    this.description = description;
    value = null;
  }

  /**
   * Used by ARRAY_DOCUMENT and ALL_TEXT_FIELDS only; with both fields null they print as
   * "(unknown)", and no lookup by description or by token returns them.
   */
  FieldType()
  {
    description = null;
    value = null;
  }

  public static FieldType fromString( final String str )
  {
    // Matches the description exactly and with case: "Int32" gives NUMBER_INT, but "int32", null
    // or "" give UNKNOWN.
    if ( Strings.isNullOrEmpty( str ) ) { return UNKNOWN; }
    for ( FieldType t : FieldType.values() )
    {
      if ( str.equals(  t.description ) ) { return t; }
    }
    return UNKNOWN;
  }

  public static FieldType fromValue( final String str )
  {
    // Returns null, not UNKNOWN, when nothing matches, so callers must check for null;
    // "NumberLong" gives NUMBER_LONG.
    if ( Strings.isNullOrEmpty( str ) ) { return null; }
    for ( FieldType t : FieldType.values() )
    {
      if ( str.equals(  t.value ) ) { return t; }
    }
    return null;
  }

  public static List fieldTypes() { return fieldTypes; }
  /**
   * Returns the constant's name, such as "NUMBER_INT", because toString is overridden to return
   * the description.
   */
  public String toEnumString()    { return super.toString(); }

  @Override
  public String toString()
  {
    return description != null ? description :"(unknown)";
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  public String getValue()
  {
    return value;
  }

  public int getMongoTypeId()
  {
    // Every constant not listed here falls through to 0.
    switch ( this )
    {
      case NULL:           return 10;
      case OBJECT_ID:      return 7;
      case DBREF:          return 12;

      case OBJECT:         return 3;
      case ARRAY:          return 4;

      case STRING:         return 2;
      case NUMBER:         return 1;
      case NUMBER_INT:     return 16;
      case NUMBER_LONG:    return 18;
      case NUMBER_DECIMAL: return 19;
      case BOOLEAN:        return 8;
      case DATE:           return 9;
      case TIMESTAMP:      return 17;
      case CODE:           return 13;
      case CODE_WITH_SCOPE:return 15;
      case REGEX:          return 11;

      case BINARY:         return 5;

      case SYMBOL:         return 14;
      case MIN_KEY:        return -1;
      case MAX_KEY:        return 127;
      case UNDEFINED:      return  6;
    }
    return 0;
  }

  public static FieldType fromMongoTypeId( int id )
  {
    // Scans in declaration order and returns the first match. Every unlisted constant gives 0, so
    // an id of 0 returns the first of them, HEXADECIMAL; an id that matches nothing gives UNKNOWN,
    // and -1 gives MIN_KEY.
    for ( FieldType t : values() ) { if ( id == t.getMongoTypeId() ) { return t; } }
    return UNKNOWN;
  }

  public static FieldType[] getSelectableTypes()
  {
    return selectableTypes;
  }

  public static boolean isInPlaceEditable( FieldType ft )
  {
    // ft must not be null, because a switch on a null enum throws NullPointerException; every
    // constant not named in the true group, including NULL and MIN_KEY, returns false.
    switch ( ft )
    {
      case OBJECT_ID:
      case DBREF:

      case STRING:
      case NUMBER:
      case NUMBER_INT:
      case NUMBER_LONG:
      case NUMBER_DECIMAL:
      case BOOLEAN:
      case DATE:
      case TIMESTAMP:
      case CODE:
      case CODE_WITH_SCOPE:
      case REGEX:
      case BINARY:
      case SYMBOL:
        return true;

      case ARRAY:
      case OBJECT:
      case MIXED:
        return false;

      default:
        return false;
    }
  }

  @Override
  public Map toMap()
  {
    // Uses name(), so the exported value is an identifier such as "NUMBER_LONG", not the
    // description or the token.
    final Map retval = new HashMap<>();
    retval.put( "type",  "bsonFieldType" );
    retval.put( "value", name() );
    return retval;
  }

  /**
   * Assigned only in the constructors; description is null only for the no-argument constants.
   */
  private final String description;
  private final String value;

  static {
    // The constructors cannot read static fields, so these tables are filled here, after every
    // constant has been built.
    selectableTypes = new FieldType[] {
      STRING, ARRAY, BINARY, BOOLEAN, CODE, CODE_WITH_SCOPE, DATE, DBREF, NULL, NUMBER, NUMBER_INT, NUMBER_LONG, NUMBER_DECIMAL, OBJECT, OBJECT_ID, REGEX, SYMBOL, TIMESTAMP, MIN_KEY, MAX_KEY, UNDEFINED };
    // Sorts by description with case-sensitive String order, so "Code" comes before "Code (with
    // scope)" because it is a prefix of it.
    Arrays.sort( selectableTypes, Comparator.comparing( FieldType::getDescription ) );
    fieldTypes = new ArrayList<>();
    // Only constants with a token contribute, and the natural order puts uppercase before
    // lowercase, so "MaxKey" sorts ahead of "nan".
    for ( FieldType t : FieldType.values() ) { if ( null != t.value ) { fieldTypes.add( t.value ); } }
    Collections.sort( fieldTypes );
  }
}
