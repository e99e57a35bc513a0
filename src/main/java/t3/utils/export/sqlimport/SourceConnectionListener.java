/*
 * Maps the connection picker's two events onto the tab: onPick calls restoreLastConnection and
 * onClear calls resetSource, with no logic of its own in between.
 */
package t3.utils.export.sqlimport;

import t3.utils.export.widgets.ConnectionPickerListener;

/**
 * The source SQL connection line of the SQL import: picking opens a SQL connection, clearing drops
 * it together with the chosen table.
 */
class SourceConnectionListener implements ConnectionPickerListener {

    final SqlImportTab tab;

    SourceConnectionListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void onPick() {
        tab.restoreLastConnection();
    }

    @Override
    public void onClear() {
        tab.resetSource();
    }
}
