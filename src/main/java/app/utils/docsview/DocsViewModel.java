/*
 * Pages through compared document pairs supplied by a DocPairRetriever. The page count comes from
 * the retriever's total and the page size, and loadPage reads one page, clamps its index and
 * caches it for getPage. Loading blocks, so it runs off the UI thread while the UI reads the
 * cached page.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.evnorio.DocPairRetriever;
import t3.compare.ui.result.DiffResult;

/**
 * The compared document pairs of one outcome (e.g. the documents that differ), read page by page from both sides
 * when shown.
 */
public class DocsViewModel {

    private final DocPairRetriever retriever;
    private final int pageSize;
    private final String description;
    private volatile List<DiffResult> page = List.of();
    /**
     * Both fields are volatile so a thread reading the page sees the values written by the loading
     * thread.
     */
    private volatile int pageIndex;

    public DocsViewModel(DocPairRetriever retriever, int pageSize, String description) {
        this.retriever = retriever;
        // A page size below 1 becomes 1, which keeps the page count division from dividing by
        // zero.
        this.pageSize = Math.max(1, pageSize);
        this.description = description;
    }

    /** What the pairs are, e.g. "Documents that differ". */
    public String getDescription() {
        return description;
    }

    public long getTotal() {
        return retriever.totalCount();
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageCount() {
        // Ceiling division with a floor of one page: 101 pairs at 50 per page give (101 + 49) / 50
        // = 3 pages, and 0 pairs still give 1.
        return (int) Math.max(1, (getTotal() + pageSize - 1) / pageSize);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Reads the pairs of the page from the servers (blocking; call it off the UI thread). Pairs whose documents
     * changed since the comparison are left out.
     */
    public List<DiffResult> loadPage(int index) {
        // Out-of-range indexes are pulled into [0, pageCount - 1]; asking for page 5 of 3 reads
        // page 2, starting at offset 2 * 50 = 100.
        int clamped = Math.max(0, Math.min(index, getPageCount() - 1));
        List<DiffResult> loaded = new ArrayList<>();
        if (getTotal() > 0) {
            for (Object pair : retriever.retrieveRange(clamped * pageSize, pageSize)) {
                // Null entries from the retriever are dropped, so a page can hold fewer than
                // pageSize pairs.
                if (pair != null) {
                    loaded.add((DiffResult) pair);
                }
            }
        }
        pageIndex = clamped;
        page = Collections.unmodifiableList(loaded);
        return page;
    }

    /** The pairs of the page read last. */
    public List<DiffResult> getPage() {
        return page;
    }

    public void cancel() {
        retriever.cancel();
    }
}
