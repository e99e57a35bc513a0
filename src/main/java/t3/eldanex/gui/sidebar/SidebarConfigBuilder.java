/*
 * A mutable holder for sidebar item settings, where each setter stores one value and returns this
 * so calls can be chained. build passes the builder to SidebarConfig, which copies its current
 * values. build performs no checks, so every value is optional and stays null unless it is set.
 * The same builder can be built again after further setter calls, and each call produces a
 * separate config.
 */
package t3.eldanex.gui.sidebar;

import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

/**
 * Fluent builder for {@link SidebarConfig}.
 */
public class SidebarConfigBuilder {
  String title;
  Image icon;
  Supplier enabledSupplier;
  Supplier selectedSupplier;
  Supplier visibleSupplier;
  Runnable action;
  String tooltip;
  String tag;

  public SidebarConfigBuilder setTitle(String title) {
    this.title = title;
    return this;
  }

  public SidebarConfigBuilder setIcon(Image icon) {
    this.icon = icon;
    return this;
  }

  public SidebarConfigBuilder setEnabledSupplier(Supplier enabledSupplier) {
    this.enabledSupplier = enabledSupplier;
    return this;
  }

  public SidebarConfigBuilder setSelectedSupplier(Supplier selectedSupplier) {
    this.selectedSupplier = selectedSupplier;
    return this;
  }

  public SidebarConfigBuilder setVisibleSupplier(Supplier visibleSupplier) {
    this.visibleSupplier = visibleSupplier;
    return this;
  }

  public SidebarConfigBuilder setAction(Runnable action) {
    this.action = action;
    return this;
  }

  public SidebarConfigBuilder setTooltip(String tooltip) {
    this.tooltip = tooltip;
    return this;
  }

  /** A name that identifies the item (e.g. for UI automation); not shown. */
  public SidebarConfigBuilder setTag(String tag) {
    this.tag = tag;
    return this;
  }

  /**
   * Each call creates a new config from the values set so far.
   */
  public SidebarConfig build() {
    return new SidebarConfig(this);
  }
}
