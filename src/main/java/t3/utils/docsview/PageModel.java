/*
 * Holds one contiguous window of loaded documents and the result offset of its first entry, and
 * turns page offsets in the whole result into buffer indexes. setDocuments fills the window,
 * hasPage tells whether a page lies fully inside it, getPage copies the part that does, and
 * replace swaps a single document.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import app.utils.document.DocumentField;

/**
 * Buffers the documents loaded for a documents view and serves pages from them. The buffer
 * starts at a result offset, so a page is addressed by its offset within the whole result.
 */
class PageModel {

  /**
   * The page sizes offered in the page size combo, ascending.
   */
  static final int[] PAGE_SIZES = {10, 20, 50, 100, 200, 500, 1000};

  private final List<DocumentField> documents = new ArrayList<>();
  private int bufferOffset;

  /**
   * Replaces the buffer with the given documents, the first of which has the given result offset.
   */
  void setDocuments(List documents, int bufferOffset) {
    this.documents.clear();
    if (documents != null) {
      this.documents.addAll(documents);
    }
    this.bufferOffset = Math.max(0, bufferOffset);
  }

  /**
   * The buffered documents of the page, in order; empty when the page lies outside the buffer.
   */
  List getPage(int offset, int size) {
    // Example: buffer offset 100 with 50 documents and page offset 120, size 20, gives indexes 20
    // to 40; offset 140 is clipped to 10 documents, and offset 90 yields the first 10.
    int from = Math.max(0, offset - bufferOffset);
    int to = Math.min(documents.size(), offset - bufferOffset + size);
    if (from >= to) {
      return new ArrayList<>();
    }
    // A copy is returned, so changes to the page list never touch the buffer.
    return new ArrayList<>(documents.subList(from, to));
  }

  /**
   * True when every document of the page is buffered.
   */
  boolean hasPage(int offset, int size) {
    return offset >= bufferOffset && offset + size <= bufferOffset + documents.size();
  }

  /**
   * The result offset of the last buffered document (-1 when nothing is buffered from offset 0),
   * which the view compares with the offset of the last shown document.
   */
  int getDocumentCount() {
    // Buffer offset 100 with 50 documents gives 149.
    return bufferOffset + documents.size() - 1;
  }

  /**
   * Puts the updated document in place of the original (found by identity).
   */
  void replace(DocumentField original, DocumentField updated) {
    for (int i = 0; i < documents.size(); i++) {
      // Matching is by identity, not equals; a document that is not in the buffer leaves it
      // unchanged.
      if (documents.get(i) == original) {
        documents.set(i, updated);
        return;
      }
    }
  }

  void clear() {
    documents.clear();
    bufferOffset = 0;
  }
}
