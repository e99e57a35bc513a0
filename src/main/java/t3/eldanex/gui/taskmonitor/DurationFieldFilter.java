package t3.eldanex.gui.taskmonitor;

class DurationFieldFilter extends t3.utils.input.ContextItem {
	DurationFieldFilter(TaskMonitorView view) {
		super();
		this.view = view;
	}

	final TaskMonitorView view;

	// strips the " sec" unit suffix before the value is checked
	@Override
	public boolean isValid(String name) {
		// For example, "30 sec" is checked as "30"; "30sec" has no space and is passed through
		// unchanged.
		if (name.endsWith(" sec")) name = name.substring(0, name.length() - 4);
		return super.isValid(name);
	}
}
