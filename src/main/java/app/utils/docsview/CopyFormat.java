/*
 * Turns documents into delimited text and puts it on the clipboard. Each constant pairs a
 * separator with the feature that gates it and a title for error dialogs. format flattens every
 * document into a map from dotted path to cell text. The column set is the union of all the paths,
 * in the order they first appear. Each row is then written with an empty cell wherever it lacks a
 * column. For example, documents {a:1, b:{c:"x"}} and {a:2} give the columns a and b.c, and the
 * second row is "2," followed by an empty cell. Lines end in CRLF, and cells are quoted only when
 * needed.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.utils.Clipboard2;
import app.utils.Feature;
import app.utils.document.ArrayField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.docsview.tableview.TableCell;
import t3.utils.io.JsonRenderer;

/**
 * Tabular text formats for copying documents to the clipboard: CSV, and tab-separated text for
 * Excel. Embedded fields become dotted columns ("address.city").
 */
public enum CopyFormat {
  CSV(",", Feature.COPY_DOCUMENT_AS_CSV, "Copy as CSV"),
  /**
   * With the tab separator, a comma in a value does not trigger quoting. Only a tab, a quote or a
   * line break does.
   */
  EXCEL("\t", Feature.COPY_DOCUMENT_FOR_EXCEL, "Copy for Excel");

  private final String separator;
  private final Feature feature;
  private final String errorTitle;

  CopyFormat(String separator, Feature feature, String errorTitle) {
    this.separator = separator;
    this.feature = feature;
    this.errorTitle = errorTitle;
  }

  /** The licence feature copying in this format needs. */
  public Feature feature() {
    return feature;
  }

  public String errorTitle() {
    return errorTitle;
  }

  /** Copies the document of the cell's row to the clipboard, with or without the header row. */
  public void copy(TableCell cell, boolean withHeaders) {
    FieldNode node = cell.getRow().getNode();
    Clipboard2.copyText(format(List.of(node), withHeaders));
  }

  /**
   * The documents as rows; the columns are the union of their (flattened) field paths in order of
   * first appearance.
   */
  public String format(List<? extends FieldNode> documents, boolean withHeaders) {
    Set<String> columns = new LinkedHashSet<>();
    List<java.util.Map<String, String>> rows = new ArrayList<>();
    // A single renderer using the mongoexport JSON format is shared by every cell, for arrays and
    // for values that are not plain text.
    JsonRenderer renderer = new JsonRenderer().withFormat(t3.utils.export.ExportFormat.JSON_MONGOEXPORT);
    for (FieldNode document : documents) {
      java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
      // The empty prefix makes the fields at the top level keep their bare names as column names.
      flatten("", document, row, renderer);
      columns.addAll(row.keySet());
      rows.add(row);
    }
    StringBuilder text = new StringBuilder();
    if (withHeaders) {
      text.append(String.join(separator, columns.stream().map(this::quote).toList())).append("\r\n");
    }
    for (java.util.Map<String, String> row : rows) {
      List<String> cells = new ArrayList<>();
      for (String column : columns) {
        cells.add(quote(row.getOrDefault(column, "")));
      }
      text.append(String.join(separator, cells)).append("\r\n");
    }
    return text.toString();
  }

  private static void flatten(String prefix, FieldNode node, java.util.Map<String, String> row, JsonRenderer renderer) {
    if (node instanceof ObjectField object) {
      for (FieldNode child : (List<FieldNode>) object.getChildren()) {
        String name = prefix.isEmpty() ? child.getName() : prefix + "." + child.getName();
        // Only embedded objects are followed deeper. An array stays one cell holding its JSON
        // text, even if it contains objects.
        if (child instanceof ObjectField) {
          flatten(name, child, row, renderer);
        } else {
          row.put(name, cellText(child, renderer));
        }
      }
    } else if (node != null) {
      // A node that is not an object, copied on its own (a scalar array element, say), lands in a
      // single column named "value".
      row.put(prefix.isEmpty() ? "value" : prefix, cellText(node, renderer));
    }
  }

  private static String cellText(FieldNode node, JsonRenderer renderer) {
    if (node instanceof ArrayField) {
      return renderer.render(node, app.utils.TypeHints.NONE).text;
    }
    Object value = node.getValue();
    if (value instanceof String text) {
      return text;
    }
    // ObjectIds are written as bare hex, and Dates go through isoDate, so that neither appears
    // wrapped in JSON syntax.
    if (value instanceof org.bson.types.ObjectId id) {
      return id.toHexString();
    }
    if (value instanceof java.util.Date date) {
      return JsonRenderer.isoDate(date);
    }
    // A null value gives an empty cell, the same as a missing column.
    return value == null ? "" : renderer.format(value).text;
  }

  private String quote(String value) {
    boolean needsQuotes = value.contains(separator) || value.contains("\"") || value.contains("\n")
        || value.contains("\r");
    // Inner quotes are doubled inside surrounding quotes. For example, in CSV the value say "hi"
    // becomes "say ""hi""".
    return needsQuotes ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
  }
}
