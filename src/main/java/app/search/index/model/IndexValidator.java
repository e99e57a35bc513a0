/*
 * Validates a vector search definition and, if it passes, turns it into a VectorIndexSpec whose
 * document comes from IndexDocumentBuilder. Checks run in a fixed order and stop at the first
 * problem. The name must be non-empty, then the autoEmbed fields go through AutoEmbedValidator,
 * then each filter path's syntax and uniqueness are checked, and finally no text path may also be
 * a filter path. validatePath holds the path syntax rules that AutoEmbedValidator also calls.
 */
package app.search.index.model;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import t3.common.util.result.FailureResult;
import t3.common.util.result.SearchResult;
import t3.common.util.result.SuccessResult;

public final class IndexValidator {

  private final IndexDocumentBuilder nodeFactory;
  private final AutoEmbedValidator autoEmbedValidator = new AutoEmbedValidator();

  public IndexValidator() {
    this.nodeFactory = new IndexDocumentBuilder();
  }

  public SearchResult build(VectorSearchDefinition definition) {
    Optional<PositionedError> error = validate(definition);
    if (error.isPresent()) {
      // The failure payload is only the message text; the field and index of the PositionedError
      // are dropped here.
      return new FailureResult(error.get().getMessage());
    }
    return new SuccessResult(new VectorIndexSpec(definition.getName(), nodeFactory.toDocument(definition)));
  }

  public Optional<PositionedError> validate(VectorSearchDefinition definition) {
    if (definition.getName().isEmpty()) {
      return Optional.of(nameRequiredError());
    }
    var error = autoEmbedValidator.validateAutoEmbedFields(definition.getFields());
    if (error.isPresent()) {
      return error;
    }
    // Text paths are collected only after the fields pass validation, so they are already
    // non-empty, syntactically valid and unique.
    List<String> textPaths = definition.getFields().stream().map(AutoEmbedField::getPath).toList();
    return validateFilterPaths(PathKind.TEXT, textPaths, definition.getFilterPaths());
  }

  private PositionedError nameRequiredError() {
    return PositionedError.of("Index name is required.", ValidationField.NAME);
  }

  private Optional<PositionedError> validateFilterPaths(
      PathKind indexPathKind,
      List<String> indexPaths,
      List<String> filterPaths) {
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < filterPaths.size(); i++) {
      String filterPath = filterPaths.get(i);
      Optional<PositionedError> filterPathError = validateFilterPath(filterPath, i);
      if (filterPathError.isPresent()) {
        return filterPathError;
      }
      // Syntax is checked first, so an invalid path fails at its first occurrence and the
      // duplicate message only arises for valid paths.
      if (!seen.add(filterPath)) {
        return Optional.of(new PositionedError(
            "Filter path '" + filterPath + "' is listed more than once.",
            ValidationField.FILTER_PATH,
            i));
      }
    }
    return validateNoOverlap(indexPathKind, indexPaths, filterPaths);
  }

  private Optional<PositionedError> validateFilterPath(String filterPath, int i) {
    return validatePath(filterPath)
        .map(msg -> new PositionedError("Filter path '" + filterPath + "' " + msg, ValidationField.FILTER_PATH, i));
  }

  private Optional<PositionedError> validateNoOverlap(
      PathKind indexPathKind,
      List<String> indexPaths,
      List<String> filterPaths) {
    // Reports the first text path, in field order, that is also a filter path, at its first filter
    // position. Text paths [a, b] with filters [c, b] give "The text path 'b' cannot also be a
    // filter path." at index 1.
    return indexPaths.stream()
        .filter(filterPaths::contains)
        .findFirst()
        .map(path -> new PositionedError(
            "The " + indexPathKind.label.toLowerCase() + " '" + path + "' cannot also be a filter path.",
            ValidationField.FILTER_PATH,
            filterPaths.indexOf(path)));
  }

  /**
   * Returns only the end of the message, which callers prefix; "a..b" gives "is not a valid field
   * path."
   */
  static Optional<String> validatePath(String path) {
    if (path.isEmpty()) {
      return Optional.of("is required.");
    }
    if (startsWithDollar(path)) {
      return Optional.of("must not start with '$'.");
    }
    if (isInvalidFieldPath(path)) {
      return Optional.of("is not a valid field path.");
    }
    return Optional.empty();
  }

  private static boolean startsWithDollar(String value) {
    return value.startsWith("$");
  }

  private static boolean isInvalidFieldPath(String value) {
    return value.startsWith(".") || value.endsWith(".") || value.contains("..");
  }
}
