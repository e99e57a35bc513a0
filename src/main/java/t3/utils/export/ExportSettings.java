/*
 * Holds an output folder and an overwrite flag, set once in the constructor and only read
 * afterwards through the two getters.
 */
package t3.utils.export;

/**
 * Output settings kept with older saved script tasks: the folder the output goes to and whether
 * existing files are overwritten. Read back through the aliases ScriptJob registers.
 */
public class ExportSettings {

    // field names are looked up by name in ScriptJob.registerConverters
    private String aNy;
    private boolean bnG;

    /**
     * There are no setters, so changing either value means building a new instance.
     */
    public ExportSettings(String outputFolder, boolean overwrite) {
        this.aNy = outputFolder;
        this.bnG = overwrite;
    }

    public String getOutputFolder() {
        return aNy;
    }

    public boolean isOverwrite() {
        return bnG;
    }
}
