package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.bson.RawBsonDocument;
import org.bson.codecs.DocumentCodec;
import org.pmw.tinylog.Logger;

import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;

/**
 * Holds one contiguous run of documents starting at firstIndex. An add that is not adjacent
 * discards the run.
 */
public class PageCache {

  public static int[] PAGE_SIZES = {1, 5, 10, 25, 50, 100, 200};

  private List pages = new ArrayList(); // Cached list of documents
  private int firstIndex = 0; // First cached document index

  public int getFirstIndex() {
    return firstIndex;
  }

  public int getLastIndex() {
    // When the cache is empty this gives firstIndex - 1, so containsRange fails for any positive
    // size.
    return firstIndex + pages.size() - 1;
  }

  /**
   * Retrieves a list of document from the cache. Could return partial set of document.
   *
   * @return List of document
   */
  public List getPages(int starting, int count) {

    List result = new ArrayList();

    // A start before the cached run returns an empty list, not a partial one. With firstIndex 10
    // and 5 pages, getPages(12, 10) returns only indices 12 to 14.
    if (starting < this.firstIndex) {
      return result;
    }

    starting = starting - this.firstIndex;

    for (int i = starting; (count > 0) && (i < this.pages.size()); i++, count--) {
      result.add(this.pages.get(i));
    }

    return result;
  }

  /**
   * Checks if cache is empty.
   *
   * @return If cache is empty
   */
  public boolean isEmpty() {
    return pages.isEmpty();
  }

  public void addPages(List pageList, int starting) {
    long estimatedSize = estimateSize(pages);
    Logger.info("page cache size is " + estimatedSize + " bytes");
    // 500 * 1024 * 1024 bytes. Clearing empties the list, so the add below restarts at starting.
    if (estimatedSize > 500 * 1024 * 1024) {
      Logger.info("page cache size exceeds 500 Mbytes, clearing it");
      pages.clear();
    }
    if (pages.isEmpty()) {
      firstIndex = starting;
    } else if (starting != getLastIndex() + 1) {
      Logger.debug("detected hole in cache!");
      this.firstIndex = starting;
      this.pages.clear();
    }
    pages.addAll(pageList);
  }

  private long estimateSize(List<DocumentField> pageList) {
    return pageList.stream()
        .mapToLong(d -> new RawBsonDocument(CommandBuilder.toDocument(d), new DocumentCodec()).getByteBuffer().remaining())
        .sum();
  }

  public boolean containsRange(int starting, int size) {
    int end = starting + size - 1;
    int currentLastIndex = getLastIndex();
    return this.firstIndex <= starting && currentLastIndex >= end;
  }

  /**
   * Returns the number of elements that will need to be fetched from server to create given range
   * page list
   *
   * @param starting starting index
   * @param size     size
   * @return number of elements that will need to be fetched
   */
  public int missingCount(int starting, int size) {
    // Counts only what lies past the cached end. With firstIndex 0 and 25 pages, missingCount(20,
    // 10) = 30 - 25 = 5.
    int end = starting + size;
    int currentLastIndex = this.firstIndex + this.pages.size();
    return Math.max(0, end - currentLastIndex);
  }

  public void clear() {
    this.pages.clear();
    this.firstIndex = 0;
  }


  public void removeDocument(DocumentField doc) {
    this.pages.remove(doc);
  }

  public boolean replaceDocument(DocumentField oldDoc, DocumentField newDoc) {
    int count = this.pages.size();
    for (int i = 0; i < count; i++) {
      // Matches by identity, not equals.
      if (pages.get(i) == oldDoc) {
        pages.remove(i);
        pages.add(i, newDoc);
        return true;
      }
    }

    Logger.debug("Failed to replace document: " + oldDoc.toString());
    return false;
  }

  public List getDocuments() {
    return this.pages;
  }


}
