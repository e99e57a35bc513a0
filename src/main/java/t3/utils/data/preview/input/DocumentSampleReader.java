package t3.utils.data.preview.input;

/** SKEL-IMPORT */
public class DocumentSampleReader {
}
