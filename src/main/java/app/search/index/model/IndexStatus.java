/*
 * Jackson-bound status of one index copy (main or staged) on a host: the raw status text, the
 * queryable flag and the message.
 */
package app.search.index.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.search.index.SearchIndexStatus;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class IndexStatus {

  @JsonProperty("status")
  private String status;

  @JsonProperty("queryable")
  private Boolean queryable;

  @JsonProperty("message")
  private String message;

  public String getStatus() {
    return status;
  }

  /**
   * Parses on each call; a missing or unrecognized status gives UNKNOWN.
   */
  public SearchIndexStatus getStatusEnum() {
    return SearchIndexStatus.fromServerValue(status);
  }

  public Boolean isQueryable() {
    return queryable;
  }

  public String getMessage() {
    return message;
  }
}
