package t3.utils.export.config;

/**
 * The format options an export wizard hands to the export it configures (e.g. the JSON variant or
 * the CSV settings); null while the wizard leaves them to the export's defaults.
 */
public class ExportConfig {
}
