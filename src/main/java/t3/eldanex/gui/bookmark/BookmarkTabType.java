/*
 * Describes the bookmark tab to the tab framework: a fixed type key and order, and a factory that
 * builds a BookmarkTab bound to this descriptor.
 */
package t3.eldanex.gui.bookmark;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class BookmarkTabType extends TabDescriptorBase {

    @Override
    public int getOrder() {
        return 2 ;
    }

    @Override
    public String getType() {
        return "BookmarkTab";
    }

    /**
     * Passes the map straight to TabDescriptorBase without reading it.
     */
    @SuppressWarnings("unused")
    public BookmarkTabType(Map<String, Object> map) {
        super(map);
    }

    public BookmarkTab createView(ComponentParams args) {
        return new BookmarkTab(this, args);
    }

    public BookmarkTabType() {

    }

    @Override
    public Persistable createTab(ComponentParams args) {
        return createView(args);
    }

}
