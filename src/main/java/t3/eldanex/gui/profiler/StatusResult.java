/*
 * Holds the result of a profiler status lookup: a state code with its ProfilingInfo, or the error
 * that replaced them; hasError tells which one is set.
 */
package t3.eldanex.gui.profiler;

import t3.eldanex.gui.profiler.model.ProfilingInfo;

class StatusResult {
  byte stateCode;
  ProfilingInfo task;
  private Throwable error;

  public StatusResult(byte stateCode, ProfilingInfo task) {
    this.stateCode = stateCode;
    this.task = task;
  }

  public StatusResult(Throwable error) {
    this.error = error;
  }

  public boolean hasError() {
    return error != null;
  }

  public Throwable getError() {
    return error;
  }
}
