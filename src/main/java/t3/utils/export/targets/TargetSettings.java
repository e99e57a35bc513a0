package t3.utils.export.targets;

import t3.utils.export.ImportDialog;

/**
 * Where an export writes: a file or the clipboard.
 *
 * @param dialog the chosen endpoint, or null while none is chosen
 */
public record TargetSettings(ImportDialog dialog) {
}
