/*
 * Handles the profiler toggle. It confirms the change with the user, applies it through the
 * owner's profiler service on the target connection, and then restores the owner's controls. Each
 * refusal or failure sets event.doit to false and returns early, so the event reports the toggle
 * change as not applied.
 */
package t3.eldanex.gui.profiler;

import org.bson.Document;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.profiler.model.ProfilerException;
import t3.eldanex.gui.profiler.model.ProfilerMessages;
import t3.eldanex.gui.profiler.query.ProfilerQueries;
import t3.eldanex.gui.profiler.query.ProfilerState;
import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.SwtUtils;
import t3.utils.telemetry.Telemetry;

/**
 * Listens for the profiler toggle, to enable or disable the database profiler
 * after confirmation.
 */
class ProfilerEnableListener extends SelectionAdapter {
  final QueryProfilerTab owner;

  ProfilerEnableListener(QueryProfilerTab owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    if (!AppRuntime.promptForFeature(owner.getShell(), Feature.QUERY_PROFILER)) {
      event.doit = false;
      return;
    }
    // enabled is the toggle's state when the event arrives; it picks the dialog text, the verb in
    // the failure message and the telemetry event.
    boolean enabled = owner.profilerToggle.isSelected();
    String message = "";
    // The note about data already collected is only added to the disabling text, and only when the
    // current status gives full or read-only access.
    if (ProfilerState.isFullAccess(owner.profilingStatus)
        || ProfilerState.isReadOnly(owner.profilingStatus)) {
      message = "\n\nYou can continue to view the data that has already been collected.";
    }
    String secondary = "";
    // The replica-set note is only used in the enabling text.
    if (owner.state.getProfiledConnection().isReplicaSet()) {
      secondary =
          "\n\nYou are enabling the MongoDB Database Profiler for only one member of the "
              + "replica set. For more accurate results, enable the profiler for all the members "
              + "of the replica set. Use the connection drop-down list to switch on the profiler "
              + "for the other servers.";
    }
    if (!MessageDialogs.confirmOk(
        owner.getShell(),
        enabled ? "Enabling database profiler" : "Disabling database profiler",
        enabled
            ? "You are enabling the MongoDB Database Profiler to collect data about find and "
                + "aggregation queries that take longer than 100 milliseconds to run. "
                + "\n\nProfiling impacts database performance and disk use. " + secondary
            : "You are disabling the MongoDB Database Profiler so that it stops collecting data "
                + "about slow queries." + message)) {
      event.doit = false;
      return;
    }
    // Controls stay disabled while applyProfiling runs, and every exit below re-enables them.
    owner.setControlsEnabled(false);
    Document filter = ProfilerQueries.defaultFilter();
    try {
      owner.profilingInfo = owner.profilerService.applyProfiling(
          owner.state.getTargetConnection(),
          owner.database,
          filter,
          owner.profilerToggle.isSelected());
    } catch (Exception e) {
      // Only a ProfilerException with the NO_PERMISSION key changes profilingStatus; other
      // failures keep the previous status before the info message and toggle are updated.
      if ((e instanceof ProfilerException) && ((ProfilerException) e).getMessageKey()
          .equals(ProfilerMessages.NO_PERMISSION)) {
        owner.profilingStatus = ProfilerState.NO_PERMISSION;
      }

      if (!SwtUtils.isDisposed(owner.getShell())) {
        MessageDialogs.showThrowableDialog(owner.getShell(), String.format(
            "Failed to %s database profiler", enabled ? "enable" : "disable"), e);
      }

      event.doit = false;
      owner.logProfilerToggle(enabled, e.getMessage());
      owner.setControlsEnabled(true);
      owner.updateInfoMessage();
      owner.updateToggle();
      return;
    }
    // A null result is treated as a failure, but unlike the catch path it shows no dialog and
    // leaves the info message and toggle as they are.
    if (owner.profilingInfo == null) {
      event.doit = false;
      owner.logProfilerToggle(enabled, "Unable to get the profiler status.");
      owner.setControlsEnabled(true);
      return;
    }
    // On success the controls, info message and toggle are restored through runLater rather than
    // directly.
    SwtUtils.runLater(() -> {
      owner.setControlsEnabled(true);
      owner.updateInfoMessage();
      owner.updateToggle();
    });
    if (enabled) {
      Telemetry.INSTANCE.logQueryProfilerOnSuccess();
    } else {
      Telemetry.INSTANCE.logQueryProfilerOffSuccess();
    }
  }
}
