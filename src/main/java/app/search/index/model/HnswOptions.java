/*
 * Jackson-bound options for the HNSW indexing method. Unknown JSON properties are ignored, and
 * absent ones stay null because both fields are boxed Integers.
 */
package app.search.index.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class HnswOptions {

  @JsonProperty("maxEdges")
  private Integer maxEdges;

  @JsonProperty("numEdgeCandidates")
  private Integer numEdgeCandidates;

  public Integer getMaxEdges() {
    return maxEdges;
  }

  public Integer getNumEdgeCandidates() {
    return numEdgeCandidates;
  }
}
