/*
 * Carries the display and the action that a scheduled task needs on the display thread, both fixed
 * at construction and read directly from package-private final fields.
 */
package app.utils;

import org.eclipse.swt.widgets.Display;

/**
 * The display and the action that a {@link ScheduledTaskRunner} hands over to the display thread.
 */
class TimerContext
{
	final Display display;
	final Runnable action;

	TimerContext(Display display, Runnable action)
	{
		this.display = display;
		this.action = action;
	}
}
