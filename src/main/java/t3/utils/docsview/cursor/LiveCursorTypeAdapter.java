/*
 * Tab descriptor that keeps a reference to its owning live cursor view and reports the view's type
 * as "LiveCursorView".
 */
package t3.utils.docsview.cursor;

import t3.utils.tabs.TabDescriptorAdapter;

class LiveCursorTypeAdapter extends TabDescriptorAdapter {
    final LiveCursorView owner;

    LiveCursorTypeAdapter(LiveCursorView view) {
        this.owner = view;
        super();
    }

    @Override
    public String getType() {
        return "LiveCursorView";
    }

}
