/*
 * Creates an SWT Display with resource tracking switched on, and can show a tool window listing
 * the live native resources. The list is grouped by resource class and by the first of the
 * program's own classes found in each allocation stack. openMonitor builds the window and starts
 * refresh. refresh re-arms itself with a display timer every REFRESH_MS milliseconds until
 * stopMonitoring clears the flag or the list is disposed.
 */
package t3.utils.swt.monitor;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * A Display that tracks the native resources (fonts, colours, images...) it creates, and a small
 * window listing the live ones by kind, refreshed every two seconds. For development runs.
 */
public class ResourceMonitorDisplay {

    static final int REFRESH_MS = 2000;

    private final Display display;
    private Shell monitor;
    private boolean monitoring;

    public ResourceMonitorDisplay() {
        DeviceData data = new DeviceData();
        // Tracking makes the Display record each allocated resource together with an Error holding
        // the allocation's stack, which refresh reads back.
        data.tracking = true;
        display = new Display(data);
    }

    public Display getDisplay() {
        return display;
    }

    /**
     * Opens the monitor window next to the parent. The prefixes name the packages whose classes
     * count as the program's own (their resources are listed with the creating class).
     */
    public void openMonitor(Shell parent, Collection<String> prefixes) {
        // A second call brings the open window to the front instead of building another one.
        if (monitor != null && !monitor.isDisposed()) {
            monitor.setActive();
            return;
        }
        monitor = new Shell(display, SWT.SHELL_TRIM | SWT.TOOL);
        monitor.setText("Native resources");
        monitor.setLayout(new FillLayout());
        List list = new List(monitor, SWT.V_SCROLL | SWT.H_SCROLL);
        monitor.setSize(420, 500);
        if (parent != null && !parent.isDisposed()) {
            // Aligns the window's right edge with the parent's: a parent at x 100 and 1000 wide
            // puts the 420-wide monitor at x 680.
            monitor.setLocation(parent.getBounds().x + parent.getBounds().width - 420, parent.getBounds().y);
        }
        monitor.open();
        monitoring = true;
        refresh(list, prefixes);
    }

    private void refresh(List list, Collection<String> prefixes) {
        if (!monitoring || list.isDisposed()) {
            return;
        }
        DeviceData data = display.getDeviceData();
        Map<String, Integer> counts = new TreeMap<>();
        // objects and errors are parallel arrays, so index i gives a resource and the Error
        // recorded at its allocation. Null slots are skipped.
        for (int i = 0; i < data.objects.length; i++) {
            Object resource = data.objects[i];
            if (resource == null) {
                continue;
            }
            String key = resource.getClass().getSimpleName() + creator(data.errors[i], prefixes);
            // The TreeMap keeps the lines sorted by key, so a count of 3 under the key "Font"
            // shows as "3  Font".
            counts.merge(key, 1, Integer::sum);
        }
        list.removeAll();
        counts.forEach((kind, count) -> list.add(count + "  " + kind));
        // Rescheduled only while monitoring, so the timer chain ends one tick after stopMonitoring
        // or once the window's list is gone.
        display.timerExec(REFRESH_MS, () -> refresh(list, prefixes));
    }

    private static String creator(Error allocation, Collection<String> prefixes) {
        if (allocation == null) {
            return "";
        }
        // Stack frames run from the allocation point outward, so the nearest class in a listed
        // package wins. An empty prefix collection always gives an empty suffix.
        for (StackTraceElement frame : allocation.getStackTrace()) {
            for (String prefix : prefixes) {
                if (frame.getClassName().startsWith(prefix)) {
                    return " (" + frame.getClassName() + ")";
                }
            }
        }
        return "";
    }

    public void stopMonitoring() {
        monitoring = false;
    }

    /**
     * Closes the monitor window.
     */
    public void disposeResources() {
        if (monitor != null && !monitor.isDisposed()) {
            monitor.dispose();
        }
        monitor = null;
    }
}
