/*
 * Holds the per-table conversion choices of a SQL import, starting from INSERT_NULL, ABORT, no
 * array detection and embedded documents on. copy duplicates all four values; toMap and fromMap
 * turn them into a map of enum names and a boolean, and back.
 */
package t3.utils.export.units;

import java.util.HashMap;
import java.util.Map;

import app.utils.document.ArrayMode;
import t3.utils.export.handling.ErrorHandling;
import t3.utils.export.handling.NullHandling;

/**
 * How the rows of a SQL table become documents: NULL values, conversion errors, arrays from
 * numbered names (a.0, a.1) and embedded documents from dotted names (name.first).
 */
public class UnitOptions {

    private NullHandling nullHandling = NullHandling.INSERT_NULL;
    private ErrorHandling errorHandling = ErrorHandling.ABORT;
    private ArrayMode arrayMode = ArrayMode.DO_NOT_DETECT;
    private boolean embeddedDocumentsEnabled = true;

    public NullHandling getNullHandling() {
        return nullHandling;
    }

    public void setNullHandling(NullHandling nullHandling) {
        this.nullHandling = nullHandling;
    }

    public ErrorHandling getErrorHandling() {
        return errorHandling;
    }

    public void setErrorHandling(ErrorHandling errorHandling) {
        this.errorHandling = errorHandling;
    }

    public ArrayMode getArrayMode() {
        return arrayMode;
    }

    public void setArrayMode(ArrayMode arrayMode) {
        this.arrayMode = arrayMode;
    }

    public boolean isEmbeddedDocumentsEnabled() {
        return embeddedDocumentsEnabled;
    }

    public void setEmbeddedDocumentsEnabled(boolean embeddedDocumentsEnabled) {
        this.embeddedDocumentsEnabled = embeddedDocumentsEnabled;
    }

    /**
     * Gives a separate options object, so the copy's setters leave this one as it is.
     */
    UnitOptions copy() {
        UnitOptions copy = new UnitOptions();
        copy.nullHandling = nullHandling;
        copy.errorHandling = errorHandling;
        copy.arrayMode = arrayMode;
        copy.embeddedDocumentsEnabled = embeddedDocumentsEnabled;
        return copy;
    }

    Map toMap() {
        Map map = new HashMap();
        map.put("nullHandling", nullHandling.name());
        map.put("errorHandling", errorHandling.name());
        map.put("arrayMode", arrayMode.name());
        // Stored as a Boolean, not as a name; fromMap reads it back by comparing it with
        // Boolean.FALSE.
        map.put("embeddedDocuments", embeddedDocumentsEnabled);
        return map;
    }

    static UnitOptions fromMap(Map map) {
        UnitOptions options = new UnitOptions();
        // A null map yields the defaults, and so does any key that is absent below.
        if (map == null) {
            return options;
        }
        if (map.get("nullHandling") != null) {
            // Enums come back by name through valueOf, which throws IllegalArgumentException for a
            // name the enum lacks.
            options.nullHandling = NullHandling.valueOf(map.get("nullHandling").toString());
        }
        if (map.get("errorHandling") != null) {
            options.errorHandling = ErrorHandling.valueOf(map.get("errorHandling").toString());
        }
        if (map.get("arrayMode") != null) {
            options.arrayMode = ArrayMode.valueOf(map.get("arrayMode").toString());
        }
        // Only a stored Boolean false turns embedded documents off; a missing key or any other
        // value leaves them on.
        options.embeddedDocumentsEnabled = !Boolean.FALSE.equals(map.get("embeddedDocuments"));
        return options;
    }
}
