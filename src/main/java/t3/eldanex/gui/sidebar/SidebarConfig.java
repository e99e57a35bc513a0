/*
 * An immutable copy of the values in a SidebarConfigBuilder, taken when build is called, so later
 * changes to the builder do not affect a config that already exists. Any value left unset on the
 * builder is null here. The three suppliers are raw types, so code that reads them must cast the
 * results itself, the way SidebarItemBase casts its active supplier's result to boolean. builder()
 * is the entry point for creating one.
 */
package t3.eldanex.gui.sidebar;

import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

/**
 * Configuration for a sidebar item, using the builder pattern.
 */
public final class SidebarConfig {
  private final String title;
  private final Image icon;
  private final Supplier enabledSupplier;
  private final Supplier selectedSupplier;
  private final Supplier visibleSupplier;
  private final Runnable action;
  private final String tooltip;
  private final String tag;

  /**
   * Reads the builder's package-visible fields directly, which is why both classes share a
   * package.
   */
  SidebarConfig(SidebarConfigBuilder builder) {
    this.title = builder.title;
    this.icon = builder.icon;
    this.enabledSupplier = builder.enabledSupplier;
    this.selectedSupplier = builder.selectedSupplier;
    this.visibleSupplier = builder.visibleSupplier;
    this.action = builder.action;
    this.tooltip = builder.tooltip;
    this.tag = builder.tag;
  }

  public String getTitle() {
    return title;
  }

  public Image getIcon() {
    return icon;
  }

  public Supplier getEnabledSupplier() {
    return enabledSupplier;
  }

  public Supplier getSelectedSupplier() {
    return selectedSupplier;
  }

  public Supplier getVisibleSupplier() {
    return visibleSupplier;
  }

  public Runnable getAction() {
    return action;
  }

  public String getTooltip() {
    return tooltip;
  }

  /** The item's identifying name, or null. */
  public String getTag() {
    return tag;
  }

  public static SidebarConfigBuilder builder() {
    return new SidebarConfigBuilder();
  }
}
