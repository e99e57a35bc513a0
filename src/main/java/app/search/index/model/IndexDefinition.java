/*
 * Jackson-bound view of one field entry in a search index's latest definition. Unknown properties
 * are ignored, and every value stays the raw string or boxed number that was received. Any
 * property that is absent remains null, so callers must null-check values before using them.
 */
package app.search.index.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class IndexDefinition {

  @JsonProperty("type")
  private String type;

  @JsonProperty("path")
  private String path;

  @JsonProperty("model")
  private String model;

  @JsonProperty("numDimensions")
  private Integer numDimensions;

  @JsonProperty("similarity")
  private String similarity;

  @JsonProperty("quantization")
  private String quantization;

  @JsonProperty("modality")
  private String modality;

  @JsonProperty("indexingMethod")
  private String indexingMethod;

  /**
   * Set only when the JSON carries a nested hnswOptions object; otherwise null.
   */
  @JsonProperty("hnswOptions")
  private HnswOptions hnswOptions;

  public String getType() {
    return type;
  }

  public String getPath() {
    return path;
  }

  public String getModel() {
    return model;
  }

  public Integer getNumDimensions() {
    return numDimensions;
  }

  public String getSimilarity() {
    return similarity;
  }

  public String getQuantization() {
    return quantization;
  }

  public String getModality() {
    return modality;
  }

  public String getIndexingMethod() {
    return indexingMethod;
  }

  public HnswOptions getHnswOptions() {
    return hnswOptions;
  }
}
