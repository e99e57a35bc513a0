/*
 * Picks the text of the menu entry that shows or hides the AI Helper, and refreshes the helper
 * layout in one connection's tab. toggleLabelFor packs the global feature flag, the window-level
 * open check and whether any of three given tabs has the helper open into an AiHelperToggleState,
 * then toggleLabel turns that state into one of two labels. closeAiHelperIn looks up three tab
 * kinds for a connection and refreshes the first one present.
 */
package app.eldanex.gui;

import t3.eldanex.gui.shell.IntelliShellOptions;
import app.utils.FeatureFlag;
import t3.utils.swt.tabs.Connection;

class AiHelperMenus {

  /** Label of the menu entry that shows or hides the AI Helper. */
  static String toggleLabel(AiHelperToggleState state) {
    // When the helper is available the shown state picks the label, otherwise the pinned state
    // does; both branches produce the same two strings.
    if (state.isAiHelperAvailable()) {
      return state.isAiHelperShown() ? "&Hide AI Helper" : "&Show AI Helper";
    }
    return state.isAiHelperPinned() ? "&Hide AI Helper" : "&Show AI Helper";
  }

  /** Builds the toggle label from the global flag and the open state of the given tabs. */
  static String toggleLabelFor(
      AppWindow appWindow,
      CollectionTab collectionTab,
      IntelliShellOptions shellOptions,
      ConnectionView connectionView) {
    boolean featureOn = FeatureFlag.AI_HELPER_GLOBAL.isEnabled();
    // && binds tighter than ||, so each tab is queried only when non-null, and any one open tab
    // makes this true.
    boolean imOpen = collectionTab != null && collectionTab.isAiHelperOpen()
        || shellOptions != null && shellOptions.isAiHelperOpen()
        || connectionView != null && connectionView.isAiHelperOpen();
    // The window-level check runs only when the flag is on, so with the flag off the second
    // argument is false without querying the window.
    AiHelperToggleState dummy = new AiHelperToggleState(
        featureOn,
        featureOn && AiHelperGlobalUtil.isAiHelperOpen(appWindow),
        imOpen);
    return toggleLabel(dummy);
  }

  static boolean isAiHelperEnabled() {
    // passThrough returns its argument unchanged, so this is just the flag's value.
    return passThrough(FeatureFlag.AI_HELPER_GLOBAL.isEnabled());
  }

  static boolean passThrough(boolean flag) {
    return flag;
  }

  static void closeAiHelperIn(AppWindow appWindow, Connection conn) {
    CollectionTab collectionTab = (CollectionTab) appWindow.getTabOf(conn, CollectionTab.class);
    IntelliShellOptions shellOptions =
        (IntelliShellOptions) appWindow.getTabOf(conn, IntelliShellOptions.class);
    ConnectionView connectionView =
        (ConnectionView) appWindow.getTabOf(conn, ConnectionView.class);
    // Only the first non-null tab in the order collection, shell options, connection view is
    // refreshed; shell options refresh through their tab, and with none found nothing happens.
    if (null != collectionTab) {
      collectionTab.refreshAiHelperLayout();
    } else if (null != shellOptions) {
      shellOptions.getTab().refreshAiHelperLayout();
    } else if (null != connectionView) {
      connectionView.refreshAiHelperLayout();
    }
  }
}
