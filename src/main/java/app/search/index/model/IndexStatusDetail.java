/*
 * Jackson-bound status entry for one host, with its own status and queryable flag plus the nested
 * main and staged index statuses.
 */
package app.search.index.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.search.index.SearchIndexStatus;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class IndexStatusDetail {

  /**
   * May be absent, in which case IndexStatusReport labels the entry by its array position instead.
   */
  @JsonProperty("hostname")
  private String hostname;

  @JsonProperty("status")
  private String status;

  @JsonProperty("queryable")
  private Boolean queryable;

  @JsonProperty("mainIndex")
  private IndexStatus mainIndex;

  @JsonProperty("stagedIndex")
  private IndexStatus stagedIndex;

  public String getHostname() {
    return hostname;
  }

  public String getStatus() {
    return status;
  }

  /**
   * Same mapping as IndexStatus: null or unrecognized text becomes UNKNOWN.
   */
  public SearchIndexStatus getStatusEnum() {
    return SearchIndexStatus.fromServerValue(status);
  }

  public Boolean isQueryable() {
    return queryable;
  }

  public IndexStatus getMainIndex() {
    return mainIndex;
  }

  public IndexStatus getStagedIndex() {
    return stagedIndex;
  }
}
