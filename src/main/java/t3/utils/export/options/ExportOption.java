/*
 * Carries the display data of one radio option. The button text and description are set at
 * construction; the check state, link text, tooltip and an action that ExportOptionButton calls
 * with the option's label container are optional.
 */
package t3.utils.export.options;

import java.util.function.Consumer;

public class ExportOption {
  private String buttonText;
  private String description;
  private boolean checked = false;
  private String linkText;
  /**
   * Given the Composite that holds the description, so it can add its own widgets there; when
   * null, nothing is added.
   */
  private Consumer action;
  private String tooltip;

  public ExportOption(String buttonText, String description) {
    this.buttonText = buttonText;
    this.description = description;
  }

  public String getButtonText() {
    return buttonText;
  }

  public String getDescription() {
    return description;
  }

  public boolean isChecked() {
    return checked;
  }

  public String getLinkText() {
    return linkText;
  }

  public Consumer getAction() {
    return action;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public void setLinkText(String linkText) {
    this.linkText = linkText;
  }

  public void setAction(Consumer action) {
    this.action = action;
  }

  public String getTooltip() {
    return tooltip;
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }
}
