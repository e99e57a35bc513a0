/*
 * Holds an optional user-chosen output path and a default name for one script unit; describe()
 * returns the chosen path when there is one and otherwise builds the default file path. toMap and
 * fromMap convert a target to and from a map keyed filePath and defaultName.
 */
package t3.eldanex.gui.connselect.model;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import app.utils.AppDirectories;

/**
 * Where a script unit writes the shell's output: a file chosen by the user, or by default a file
 * named after the unit in the application's script output folder.
 */
public class UnitTarget {

    // field names are looked up by name in ScriptJob.registerConverters
    /** The chosen file, or null for the default file. */
    String anT;
    /** The default file name (the unit's id). */
    String anU;

    public UnitTarget(String filePath, String defaultName) {
        // Null or blank paths become null, so a target built from "  " reports isFileChosen false
        // and writes to the default file.
        this.anT = filePath == null || filePath.isBlank() ? null : filePath;
        this.anU = defaultName;
    }

    /** A target writing to the default file of the unit. */
    public static UnitTarget createDefault(ScriptUnit unit) {
        return new UnitTarget(null, unit.getUnitId().toString());
    }

    /** True when the user chose the file. */
    public boolean isFileChosen() {
        return anT != null;
    }

    /** The text shown for a target writing to the default file. */
    public String getDefaultText() {
        return "Default output file (" + defaultPath() + ")";
    }

    /** The file written to. */
    public String describe() {
        return anT != null ? anT : defaultPath();
    }

    private String defaultPath() {
        Path dir;
        try {
            // Falls back to the JVM temporary directory when getHomeDir throws a RuntimeException.
            dir = AppDirectories.getHomeDir().resolve("intellishell-output");
        } catch (RuntimeException e) {
            dir = Path.of(System.getProperty("java.io.tmpdir"), "intellishell-output");
        }
        // A null default name becomes script: a name of abc gives abc.txt in the output folder, a
        // null name gives script.txt.
        return dir.resolve((anU == null ? "script" : anU) + ".txt").toString();
    }

    public Map toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("filePath", anT);
        map.put("defaultName", anU);
        return map;
    }

    /** Reads a target written by {@link #toMap()}; null for a null map. */
    public static UnitTarget fromMap(Map map) {
        if (map == null) {
            return null;
        }
        // Goes through the constructor, so a blank stored path is read back as null.
        return new UnitTarget((String) map.get("filePath"), (String) map.get("defaultName"));
    }
}
