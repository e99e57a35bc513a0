package t3.utils.convert.document.source;

/** SKEL-IMPORT */
public class DocumentSourceConfig {
}
