package t3.utils.docsview.dialogs;

import t3.utils.parsing.JsonParseException2;

/**
 * Checks JSON text typed into a dialog.
 */
@FunctionalInterface
public interface JsonValidator {

  /**
   * @param silent when true, blank text counts as valid
   * @throws JsonParseException2 with the position of the first error
   */
  boolean validate(String json, boolean silent) throws JsonParseException2;
}
