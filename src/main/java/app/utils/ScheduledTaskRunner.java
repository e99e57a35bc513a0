/*
 * Each time the timer fires, a TimerTask passes the context's action and display to
 * DisplayUtils.runOn, so the action runs through that display.
 */
package app.utils;

import java.util.TimerTask;

import t3.utils.ui.DisplayUtils;

class ScheduledTaskRunner extends TimerTask {
    final TimerContext context;

    ScheduledTaskRunner(TimerContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        DisplayUtils.runOn(this.context.display,
                context.action);
    }
}
