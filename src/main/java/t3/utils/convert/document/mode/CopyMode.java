/*
 * toJson returns the text that the inherited JsonOutput has collected, unchanged, under a
 * JSON-specific name.
 */
package t3.utils.convert.document.mode;

import t3.utils.data.preview.output.JsonOutput;

/**
 * Collects the documents converted for a preview and gives them as indented JSON.
 */
public class CopyMode extends JsonOutput {

    public String toJson() {
        return getText();
    }
}
