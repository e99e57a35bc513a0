/*
 * Kind of indexed path; its label is lowercased into overlap error messages.
 */
package app.search.index.model;

enum PathKind {
  TEXT("Text path");

  final String label;

  PathKind(String label) {
    this.label = label;
  }
}
