/*
 * A thread-safe cache of ConflictsSpec objects keyed by request id: put fills it, find reads it
 * and clear empties it.
 */
package app.history;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import t3.capture.RequestId;
import t3.history.conflicts.ConflictsSpec;

/**
 * The restore conflicts worked out so far, per history request; emptied when the history is
 * reloaded.
 */
final class InputAction {
  private final Map<RequestId, ConflictsSpec> conflicts = new ConcurrentHashMap<>();

  /**
   * Stores the conflicts of a request, replacing earlier ones.
   */
  void put(ConflictsSpec spec) {
    // Null specs and specs without a request id are dropped silently, because there is no key to
    // store them under.
    if (spec != null && spec.getRequestId() != null) {
      conflicts.put(spec.getRequestId(), spec);
    }
  }

  Optional<ConflictsSpec> find(RequestId requestId) {
    // A null id returns an empty result instead of reaching the map, which rejects null keys.
    return requestId == null ? Optional.empty() : Optional.ofNullable(conflicts.get(requestId));
  }

  void clear() {
    conflicts.clear();
  }
}
