/*
 * Implements the query builder callbacks on top of one SessionState. reset clears pending state
 * before running the session's reset callback. Change and layout notices pass straight through.
 * Field and operator names come from the session's arrays. Tracking is kept in the session's mode
 * field, with PROJECTION_MEMBER meaning on and null meaning off, and getValueMap returns the
 * immutable empty map.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.Collections;
import java.util.Map;

/**
 * Callbacks that forward edit events to the session state.
 */
class SessionEditListener implements QueryBuilderCallbacks {
  final SessionState sessionState;

  SessionEditListener(SessionState sessionState) {
    this.sessionState = sessionState;
  }

  @Override
  public void reset() {
    sessionState.clearPending();
    sessionState.resetCallback.run();
  }

  @Override
  public void applyChanges() {
  }

  @Override
  public void notifyChanged() {
    sessionState.fireChanged();
  }

  @Override
  public void updateLayout() {
    sessionState.relayout();
  }

  @Override
  public void setTracking(boolean active) {
    sessionState.mode = active ? MemberKind.PROJECTION_MEMBER : null;
  }

  @Override
  public boolean isTracking() {
    return sessionState.mode == MemberKind.PROJECTION_MEMBER;
  }

  @Override
  public String[] getFieldNames() {
    return sessionState.fieldNames;
  }

  @Override
  public String[] getOperatorNames() {
    return sessionState.operatorNames;
  }

  @Override
  public Map getValueMap() {
    return Collections.emptyMap();
  }
}
