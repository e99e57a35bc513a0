/*
 * Checks the autoEmbed fields of a vector index definition in list order and stops at the first
 * problem, which it returns as a PositionedError carrying the field's index. For each field it
 * checks path syntax first, then that the path is unique, then that a model is given, then that
 * the dimensions are allowed.
 */
package app.search.index.model;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class AutoEmbedValidator {

  Optional<PositionedError> validateAutoEmbedFields(List<AutoEmbedField> fields) {
    if (fields.isEmpty()) {
      // An empty list has no field to point at, so the error targets OTHER.
      return Optional.of(PositionedError.of("At least one autoEmbed field is required.", ValidationField.OTHER));
    }

    boolean multiField = fields.size() > 1;
    Set<String> seenPaths = new HashSet<>();
    for (int i = 0; i < fields.size(); i++) {
      var error = validateTextPath(fields.get(i), i, seenPaths);
      if (error.isPresent()) {
        // With several fields the message names the field by a 1-based number, e.g. "AutoEmbed
        // field 2: embedding model is required."; a single field keeps the plain message.
        return multiField ? error.map(err -> err.withMessage(describeIssue(err))) : error;
      }
    }
    return Optional.empty();
  }

  private Optional<PositionedError> validateTextPath(AutoEmbedField field, int index, Set<String> seenPaths) {
    var pathError = IndexValidator.validatePath(field.getPath())
        .map(msg -> new PositionedError("Text path " + msg, ValidationField.TEXT_PATH, index));
    if (pathError.isPresent()) {
      return pathError;
    }

    // Set.add returns false for a path already seen, which flags the later of two duplicate
    // fields.
    if (!seenPaths.add(field.getPath())) {
      return Optional.of(new PositionedError(
          "Text path '" + field.getPath() + "' is used by more than one autoEmbed field.",
          ValidationField.TEXT_PATH,
          index));
    }
    return validateAutoEmbedField(field, index);
  }

  private Optional<PositionedError> validateAutoEmbedField(AutoEmbedField field, int index) {
    if (field.getModel().isEmpty()) {
      return Optional.of(new PositionedError("Embedding model is required.", ValidationField.MODEL, index));
    }
    // Dimensions are optional; only a value that is present and outside
    // VectorSearchDefinition.DIMENSIONS fails.
    if (field.getNumDimensions()
        .filter(dim -> !VectorSearchDefinition.DIMENSIONS.contains(dim))
        .isPresent()) {
      return Optional.of(new PositionedError(
          "Dimensions must be one of " + VectorSearchDefinition.DIMENSIONS + ".",
          ValidationField.DIMENSIONS,
          index));
    }
    return Optional.empty();
  }

  private static String describeIssue(PositionedError error) {
    String message = error.getMessage();
    return "AutoEmbed field " + (error.getIndex() + 1) + ": "
        + Character.toLowerCase(message.charAt(0)) + message.substring(1);
  }
}
