/*
 * Tab descriptor for the task monitor: it reports its type string and version, and whenever a
 * component is requested it builds a new TaskMonitorView bound to itself and the given parameters.
 */
package t3.eldanex.gui.taskmonitor;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class TaskMonitorTabFactory extends TabDescriptorBase {
	public TaskMonitorTabFactory() {
		super();
	}

	public TaskMonitorTabFactory(Map objectObjectMap) {
		super(objectObjectMap);
	}

	@Override
	public int getVersion() {
		return 2;
	}

	@Override
	public String getType() { return "TaskMonitorTab"; }
	public TaskMonitorView createView(ComponentParams params) {
		return new TaskMonitorView(this,params);
	}

	@Override
	public Persistable createComponent(ComponentParams params) {
		return createView(params);
	}
}
