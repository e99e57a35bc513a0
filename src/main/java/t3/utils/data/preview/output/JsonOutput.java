package t3.utils.data.preview.output;

/** SKEL-IMPORT */
public class JsonOutput {
}
