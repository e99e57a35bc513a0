/*
 * Fluent builder for ExportOption. The constructor creates one option, and each setter writes
 * straight into it and returns the builder, so calls chain in any order.
 */
package t3.utils.export.options;

import java.util.function.Consumer;

public class ExportOptionBuilder {
  private ExportOption option;

  public ExportOptionBuilder(String buttonText, String description) {
    this.option = new ExportOption(buttonText, description);
  }

  public static ExportOptionBuilder of(String buttonText, String description) {
    return new ExportOptionBuilder(buttonText, description);
  }

  /**
   * Same as of; it only delegates.
   */
  public static ExportOptionBuilder create(String buttonText, String description) {
    return of(buttonText, description);
  }

  /** The tooltip of the option's button and description; empty for none. */
  public ExportOptionBuilder tooltip(String value) {
    option.setTooltip(value);
    return this;
  }

  public ExportOptionBuilder checked(boolean value) {
    option.setChecked(value);
    return this;
  }

  public ExportOptionBuilder linkText(String value) {
    option.setLinkText(value);
    return this;
  }

  public ExportOptionBuilder action(Consumer value) {
    option.setAction(value);
    return this;
  }

  /**
   * Returns the same instance every time, not a copy, so setters called after build still change
   * the option already handed out.
   */
  public ExportOption build() {
    return this.option;
  }
}
