/*
 * Converts input values into the value stored for a target field type. forType picks a constructor
 * per FieldType from a static registry and returns a new instance on each call. In the base class
 * every conversion method throws InputAction, so a subclass accepts exactly the input kinds it
 * overrides and rejects all others.
 */
package app.veltavio;

import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import app.utils.document.FieldType;

public class BaseConverter
{
  /**
   * Maps each field type to a constructor rather than to a shared instance; it is filled once by
   * the static initializer, before forType can run.
   */
  protected final static EnumMap converters = new EnumMap<>(FieldType.class);

  static
  {
    initialize();
  }

  public static BaseConverter forType(FieldType type)
  {
    // With no type, a pass-through converter is used, which returns most inputs unchanged.
    if (type == null)
    {
      return new PassThroughConverter();
    }
    // A type missing from the map gets a plain BaseConverter, so each of its conversions throws.
    return (BaseConverter)((Supplier)converters.getOrDefault(type, (Supplier<BaseConverter>)BaseConverter::new)).get();
  }

  private static void initialize()
  {
    converters.put(FieldType.STRING, (Supplier<BaseConverter>)PromptContentFactory::new);
    converters.put(FieldType.BOOLEAN, (Supplier<BaseConverter>)OptionsPanelBase::new);
    converters.put(FieldType.REGEX, (Supplier<BaseConverter>)RegexConverter::new);
    converters.put(FieldType.NULL, (Supplier<BaseConverter>)ResultsPanel2::new);

    converters.put(FieldType.BINARY, (Supplier<BaseConverter>)BinaryConverter::new);
    converters.put(FieldType.OBJECT_ID, (Supplier<BaseConverter>)ObjectIdConverter::new);
    converters.put(FieldType.NUMBER, (Supplier<BaseConverter>)CollectionInfo::new);

    converters.put(FieldType.NUMBER_DECIMAL, (Supplier<BaseConverter>)DecimalConverter::new);
    converters.put(FieldType.NUMBER_INT, (Supplier<BaseConverter>)IntegerConverter::new);
    converters.put(FieldType.NUMBER_LONG, (Supplier<BaseConverter>)LongConverter::new);

    // Container types share one document converter.
    Stream.of(FieldType.ARRAY, FieldType.OBJECT, FieldType.DOCUMENT, FieldType.ARRAY_DOCUMENT)
      .forEach(type -> converters.put(type, (Supplier<BaseConverter>)DocumentConverter::new));

    Stream.of(FieldType.DATE, FieldType.TIMESTAMP)
      .forEach(type -> converters.put(type, (Supplier<BaseConverter>)DateConverter::new));

    // Types without a fixed shape keep their input values unchanged.
    Stream.of(FieldType.UNDEFINED, FieldType.UNKNOWN, FieldType.MIXED)
      .forEach(type -> converters.put(type, (Supplier<BaseConverter>)PassThroughConverter::new));

    Stream.of(FieldType.CODE, FieldType.CODE_WITH_SCOPE, FieldType.SYMBOL)
      .forEach(type -> converters.put(type, (Supplier<BaseConverter>)PromptContentFactory::new));
  }

  /**
   * Protected, so instances come only from forType or from subclasses.
   */
  protected BaseConverter()
  {
  }

  /**
   * This method and each one below reject the input; a subclass overrides the kinds it supports.
   */
  public Object fromString(String value)
  {
    throw new InputAction();
  }

  public Object fromBoolean(Boolean value)
  {
    throw new InputAction();
  }

  public Object fromBytes(byte[] value)
  {
    throw new InputAction();
  }

  public Object fromDate(Date value)
  {
    throw new InputAction();
  }

  public Object fromDouble(Double value)
  {
    throw new InputAction();
  }

  public Object fromInteger(Integer value)
  {
    throw new InputAction();
  }

  public Object fromJson(JsonElement json)
  {
    throw new InputAction();
  }

  public Object fromLong(Long value)
  {
    throw new InputAction();
  }

  public Object fromDecimal(BigDecimal value)
  {
    throw new InputAction();
  }
}
