/*
 * Jackson-bound report for one search index, with its definition fields and per-host status
 * details. collectMessages flattens every status message into key/text pairs. It takes the
 * index-level message first, then each host's main and staged index messages from the bound
 * objects, then synonym mapping messages read from the raw BSON document passed in, because
 * synonym data is not bound to any field. Keys are paths joined with " / ", and messages that are
 * null or blank are dropped at the end.
 */
package app.search.index.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bson.Document;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class IndexStatusReport {

  private static final String PATH_SEPARATOR = " / ";
  private static final String STATUS_DETAIL_KEY = "statusDetail";
  private static final String MAIN_INDEX_KEY = "mainIndex";
  private static final String STAGED_INDEX_KEY = "stagedIndex";
  private static final String SYNONYM_STATUS_DETAIL_KEY = "synonymMappingStatusDetail";

  @JsonProperty("name")
  private String name;

  @JsonProperty("type")
  private String type;

  @JsonProperty("status")
  private String status;

  /**
   * A primitive, so a report without this property reads as not queryable.
   */
  @JsonProperty("queryable")
  private boolean queryable;

  @JsonProperty("message")
  private String message;

  @JsonProperty("latestDefinition")
  private SearchIndexResponse latestDefinition;

  @JsonProperty(STATUS_DETAIL_KEY)
  private IndexStatusDetail[] statusDetails;

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getStatus() {
    return status;
  }

  public boolean isQueryable() {
    return queryable;
  }

  public String getMessage() {
    return message;
  }

  public List<IndexDefinition> getLatestDefinitionFields() {
    if (latestDefinition != null && latestDefinition.fields != null) {
      // Returns a fixed-size list backed by the definition's array; an absent definition or field
      // array gives an empty list.
      return Arrays.asList(latestDefinition.fields);
    }
    return List.of();
  }

  public List<IndexStatusDetail> getStatusDetails() {
    if (statusDetails == null) {
      return List.of();
    }
    // Null array entries are dropped, and the resulting list is unmodifiable.
    return Arrays.stream(statusDetails)
        .filter(Objects::nonNull)
        .toList();
  }

  public List<StatusMessage> collectMessages(Document reportDoc) {
    List<StatusMessage> result = new ArrayList<>();
    result.add(new StatusMessage("index", message));

    var details = statusDetails == null ? new IndexStatusDetail[0] : statusDetails;
    for (int i = 0; i < details.length; i++) {
      // Null entries are skipped but i still counts them, so fallback keys keep each entry's real
      // array position.
      if (details[i] == null) continue;
      String prefix = buildPathPrefix(details[i].getHostname(), i);
      addIndexMessage(result, prefix + MAIN_INDEX_KEY, details[i].getMainIndex());
      addIndexMessage(result, prefix + STAGED_INDEX_KEY, details[i].getStagedIndex());
    }

    addTopLevelMessages(result, reportDoc);

    // The index-level message is always added, so this blank filter removes it when the report has
    // no message.
    return result.stream()
        .filter(StatusMessage::hasText)
        .toList();
  }

  private static String buildPathPrefix(String hostname, int index) {
    // Hostname "h1" gives "h1 / ", while an entry at position 2 with no hostname gives
    // "statusDetail[2] / ".
    String location = hostname != null ? hostname : STATUS_DETAIL_KEY + "[" + index + "]";
    return location + PATH_SEPARATOR;
  }

  private static void addIndexMessage(List<StatusMessage> messages, String path, IndexStatus indexStatus) {
    if (indexStatus != null) {
      messages.add(new StatusMessage(path, indexStatus.getMessage()));
    }
  }

  private static void addTopLevelMessages(List<StatusMessage> messages, Document reportDoc) {
    addSynonymMessages(messages, "", reportDoc);

    Object statusDetailObject = reportDoc.get(STATUS_DETAIL_KEY);
    // When statusDetail is missing or not a list, only the top-level synonym messages are
    // collected.
    if (!(statusDetailObject instanceof List<?> list)) {
      return;
    }

    for (int i = 0; i < list.size(); i++) {
      Object item = list.get(i);
      if (item instanceof Document statusDoc) {
        addHostMessages(messages, statusDoc, i);
      }
    }
  }

  private static void addHostMessages(List<StatusMessage> messages, Document statusDoc, int index) {
    Object hostnameObject = statusDoc.get("hostname");
    String hostname = hostnameObject instanceof String s ? s : null;
    String prefix = buildPathPrefix(hostname, index);

    for (String indexKey : List.of(MAIN_INDEX_KEY, STAGED_INDEX_KEY)) {
      Object indexObject = statusDoc.get(indexKey);
      if (indexObject instanceof Document indexDoc) {
        // Keys built here look like "h1 / mainIndex / synonym 'terms'".
        addSynonymMessages(messages, prefix + indexKey + PATH_SEPARATOR, indexDoc);
      }
    }
  }

  private static void addSynonymMessages(List<StatusMessage> messages, String prefix, Document doc) {
    for (Object details : getSynonymStatuses(doc)) {
      if (!(details instanceof Document detailsDoc)) continue;
      // Each details document maps synonym names to sub-documents, and only entries whose message
      // is a string produce a StatusMessage.
      detailsDoc.forEach((name, details2) -> {
        if (!(details2 instanceof Document synonymDoc)) return;
        Object messageObj = synonymDoc.get("message");
        if (!(messageObj instanceof String msg)) return;
        messages.add(new StatusMessage(prefix + "synonym '" + name + "'", msg));
      });
    }
  }

  // Accepts the singular or plural key, and a single value or a list.
  private static List<?> getSynonymStatuses(Document doc) {
    Object value;
    // containsKey gives the singular key priority even when its value is null; the plural key is
    // then not read and the result is empty.
    if (doc.containsKey(SYNONYM_STATUS_DETAIL_KEY)) {
      value = doc.get(SYNONYM_STATUS_DETAIL_KEY);
    } else {
      value = doc.get(SYNONYM_STATUS_DETAIL_KEY + "s");
    }
    if (value instanceof List<?> list) return list;
    return value == null ? List.of() : List.of(value);
  }
}
