/*
 * Describes how one SQL column maps to a document field. The column name and SQL type are fixed,
 * while the field name and target FieldType can be edited. toMap and fromMap convert it to and
 * from a plain map with the keys column, sqlType, fieldName and mongoType, which is how ImportUnit
 * saves its fields.
 */
package t3.utils.export.units;

import java.util.HashMap;
import java.util.Map;

import app.utils.document.FieldType;

/**
 * One column of a SQL import: the SQL column read, its SQL type, the field name it is written as
 * (dots make embedded documents) and the MongoDB type it is converted to.
 */
public class FieldMapping {

    private final String column;
    private final String sqlType;
    private String fieldName;
    private FieldType mongoType;

    public FieldMapping(String column, String sqlType, String fieldName, FieldType mongoType) {
        this.column = column;
        this.sqlType = sqlType;
        this.fieldName = fieldName;
        this.mongoType = mongoType;
    }

    public String getColumn() {
        return column;
    }

    public String getSqlType() {
        return sqlType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public FieldType getMongoType() {
        return mongoType;
    }

    public void setMongoType(FieldType mongoType) {
        this.mongoType = mongoType;
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("column", column);
        map.put("sqlType", sqlType);
        map.put("fieldName", fieldName);
        // A missing type is saved as null so that fromMap restores it as null.
        map.put("mongoType", mongoType == null ? null : mongoType.toEnumString());
        return map;
    }

    public static FieldMapping fromMap(Map map) {
        Object type = map.get("mongoType");
        // valueOf throws IllegalArgumentException when the saved string is not the name of a
        // FieldType constant.
        return new FieldMapping((String) map.get("column"), (String) map.get("sqlType"), (String) map.get("fieldName"),
                type == null ? null : FieldType.valueOf(type.toString()));
    }

    @Override
    public String toString() {
        // Used for display; a missing type prints as null.
        return column + " -> " + fieldName + " (" + mongoType + ")";
    }
}
