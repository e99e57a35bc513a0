package app.veltavio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.pmw.tinylog.Logger;

import t3.veltavio.query.ConnectionInfo;
import t3.veltavio.query.ResultCursor;
import app.utils.document.DocumentField;
import t3.utils.export.conversion.DocumentSkippedException;
import t3.utils.export.conversion.EmptyDocumentException;
import t3.utils.export.conversion.ExportConversionException;

/**
 * Yields one DocumentField per cursor row and owns the cursor. close(), or closing the stream,
 * closes it.
 */
public class ResultIterator implements AutoCloseable, Iterator
{

  private final ConnectionInfo connectionInfo;
  private final ResultCursor cursor;

  private final ConversionOptions options;

  private final List selectedFields;

  /**
   * An iterator that produces {@link DocumentField} objects for each row of a query result.
   * This iterator is backed by a {@link ResultCursor}.
   *
   * @param connectionInfo the connection info required to export the queried content
   * @param cursor the cursor of the query-results
   * @param options the options to use for conversion
   * @param selectedFields the selected fields, must not be {@code null}
   */
  public ResultIterator(ConnectionInfo connectionInfo, ResultCursor cursor, ConversionOptions options, List selectedFields)
  {
    this.connectionInfo = connectionInfo;
    this.cursor = Objects.requireNonNull(cursor);
    this.options = Objects.requireNonNull(options);
    // Copied, so later changes to the caller's list do not affect mapping.
    this.selectedFields = new ArrayList<>(Objects.requireNonNull(selectedFields));
  }

  /**
   * Returns the sentinel value -2.
   *
   * @return the sentinel value
   */
  public long getSentinel()
  {
    return -2;
  }

  @Override
  public boolean hasNext()
  {
    return cursor.hasNext();
  }

  /**
   * Returns the next mapped document.
   * <p>
   * Returns {@code null} when the row is skipped and an empty document when the mapper
   * reports an {@link EmptyDocumentException}.
   *
   * @return the next item, {@code null} or an empty document
   */
  public DocumentField nextDocument()
  {
    try
    {
      // Each call consumes exactly one row, even when it yields null or an empty document.
      return new DocumentMapper(connectionInfo).map(cursor.nextRow(), options, selectedFields);
    }
    catch (DocumentSkippedException je)
    {
      Logger.debug(je);
      return null;
    }
    catch (EmptyDocumentException ce)
    {
      Logger.debug(ce);
      return new DocumentField();
    }
    catch (ExportConversionException e)
    {
      // Other conversion failures escape as unchecked exceptions, because next() cannot throw
      // checked ones.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close()
  {
    cursor.close();
  }

  /**
   * Returns a sequential {@link Stream} over the iterator that closes the underlying {@link ResultCursor}
   * when the stream is closed.
   *
   * @return a stream that closes the iterator when it is closed
   */
  public Stream stream()
  {
    // Sequential stream whose elements may be null for skipped rows. Errors from close() are
    // logged, so closing the stream does not throw them.
    return (Stream)StreamSupport.stream(
      Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED | Spliterator.IMMUTABLE),
      false).onClose(() ->
      {
        try
        {
          close();
        }
        catch (Exception e)
        {
          Logger.warn(e);
        }
      }
    );
  }

  @Override
  public Object next()
  {
    // May return null for a skipped row.
    return nextDocument();
  }
}
