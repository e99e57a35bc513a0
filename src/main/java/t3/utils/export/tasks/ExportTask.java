/*
 * Mutable settings of one export unit that the export dialog fills in step by step. The source and
 * target are given at construction and can be swapped later. Masking and incremental mode start
 * off and are set through setMasking and setIncremental. isValidFile checks the file target
 * against the file system each time it is called, without caching the result.
 */
package t3.utils.export.tasks;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.utils.export.FileTarget;
import t3.utils.export.source.ExportSource;
import t3.utils.export.targets.TargetSettings;

/**
 * One unit of an export job as the export dialog configures it: what it reads, where it writes,
 * whether it masks data and whether it only exports documents added since the last run. The
 * subclasses are the export formats.
 */
public abstract class ExportTask {

    private ExportSource source;
    private TargetSettings target;
    private boolean maskingEnabled;
    private TabState maskingRules;
    private boolean incremental;

    protected ExportTask(ExportSource source, TargetSettings target) {
        this.source = source;
        this.target = target;
    }

    public ExportSource source() {
        return source;
    }

    public void setSource(ExportSource source) {
        this.source = source;
    }

    public TargetSettings target() {
        return target;
    }

    public void setTarget(TargetSettings target) {
        this.target = target;
    }

    public boolean maskingEnabled() {
        return maskingEnabled;
    }

    /** The data masking unit of the export; null when none is set up. */
    public TabState maskingRules() {
        return maskingRules;
    }

    /**
     * Both values are set in one call and stored as given, without either being checked against
     * the other.
     */
    public void setMasking(boolean enabled, TabState rules) {
        this.maskingEnabled = enabled;
        this.maskingRules = rules;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    /**
     * True when the target is a file that can be written: it has a file name, is not a folder, and
     * its folder, when it exists, is a folder.
     */
    public boolean isValidFile() {
        // Only a FileTarget endpoint can be valid; a null target or any other endpoint gives
        // false.
        if (target == null || !(target.dialog() instanceof FileTarget fileTarget)) {
            return false;
        }
        Path path = fileTarget.filePath();
        try {
            // For example, "/" has no file name and fails, an existing folder named "exports"
            // fails, and "exports/out.json" passes when no folder of that name exists.
            if (path == null || path.getFileName() == null || path.getFileName().toString().isBlank()
                    || Files.isDirectory(path)) {
                return false;
            }
            // A parent that does not exist yet is accepted; only an existing parent that is not a
            // folder fails. An InvalidPathException raised during these checks counts as not
            // valid.
            Path parent = path.toAbsolutePath().getParent();
            return parent == null || !Files.exists(parent) || Files.isDirectory(parent);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
