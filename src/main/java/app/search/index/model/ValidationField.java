/*
 * Names which input a PositionedError points at; OTHER covers errors that have no specific field.
 */
package app.search.index.model;

public enum ValidationField {
  NAME,
  TEXT_PATH,
  MODEL,
  DIMENSIONS,
  FILTER_PATH,
  OTHER
}
