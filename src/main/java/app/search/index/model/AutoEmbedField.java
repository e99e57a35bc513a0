/*
 * Immutable description of one text field to embed automatically: its path and model, optional
 * dimensions and similarity settings, and a quantization type.
 */
package app.search.index.model;

import java.util.Optional;

public final class AutoEmbedField {

  private final String path;
  private final String model;
  private final Integer numDimensions;
  private final Similarity settings;
  private final Quantization type;

  public AutoEmbedField(String path, String model, Integer numDimensions, Similarity settings, Quantization type) {
    // Null becomes "" and values are trimmed, so validators can test isEmpty and compare paths
    // without null checks; " a " and "a" count as the same path.
    this.path = normalize(path);
    this.model = normalize(model);
    this.numDimensions = numDimensions;
    this.settings = settings;
    // A null type falls back to Quantization.DEFAULT, so getIndexType never returns null.
    this.type = type == null ? Quantization.DEFAULT : type;
  }

  public String getPath() {
    return path;
  }

  public String getModel() {
    return model;
  }

  public Optional<Integer> getNumDimensions() {
    return Optional.ofNullable(numDimensions);
  }

  public Optional<Similarity> getSettings() {
    return Optional.ofNullable(settings);
  }

  public Quantization getIndexType() {
    return type;
  }

  private static String normalize(String value) {
    return value == null ? "" : value.trim();
  }
}
